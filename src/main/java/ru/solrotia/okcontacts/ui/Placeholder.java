/*
 * Declares an empty package-private class with no fields or methods.
 */
package ru.solrotia.okcontacts.ui;

class Placeholder {
}
