/*
 * Empty package-private class that declares no fields, methods or constructors.
 */
package cn.evledex.qmail.ui;

class Placeholder {
}
