/*
 * Holds a breadcrumb's display title and its zero-based position in the stack.
 */
package com.drasarix.browse.breadcrumb

class Item(val title: String, val idx: Int)
