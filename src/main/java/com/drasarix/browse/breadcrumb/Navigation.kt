/*
 * Draws a horizontally scrolling breadcrumb bar that keeps a stack of Item objects in step with
 * the child views of the inflated parent_view container. addItem pushes an item and inserts its
 * label at the same index. removeLast pops an item and drops the view at the new stack size.
 * removeAll clears both. The stack and the container stay aligned only if callers go through these
 * methods, and a tap on a label passes that label's Item to listener.
 */
package com.drasarix.browse.breadcrumb

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import com.drasarix.share.R
import java.util.Locale
import java.util.Stack

/**
 * Breadcrumb navigation bar
 */
class Navigation(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    private val textColor: Int = Color.parseColor("#fff3f3f3")
    private val indicatorColor: Int = Color.parseColor("#ffb2b2b2")
    private val backgroundColor: Int = Color.parseColor("#ff0099cc")

    var listener: BreadcrumbClickListener? = null
    private val stack = Stack<Item>()

    private val horizontalScrollView: HorizontalScrollView
    private val view: View
    private val viewGroup: ViewGroup

    /**
     * Paints the scroll view instead of this layout, so outside calls colour the visible strip.
     */
    override fun setBackgroundColor(color: Int) {
        horizontalScrollView.setBackgroundColor(color)
    }

    val size: Int
        get() = stack.size

    init {
        // initialize view
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL

        // With this as root the layout is attached here and the root is returned, so view is this
        // Navigation.
        view = View.inflate(context, R.layout.breadcrumb_navigation, this)

        // get views
        horizontalScrollView = view.findViewById<HorizontalScrollView>(R.id.horizontalScrollView)
        horizontalScrollView.setBackgroundColor(backgroundColor)

        viewGroup = findViewById<ViewGroup>(R.id.parent_view)

    }

    fun removeAll() {
        stack.clear()
        viewGroup.removeAllViews()
    }

    /**
     * Add a new breadcrumb-item to current view stack list

     * @param item new breadcrumb view to add to navigation bar
     */
    fun addItem(item: Item) {
        val v = inflate(context, R.layout.breadcrumb_item, null)

        // The new item must become the top, e.g. with two items on the stack its idx must be 2;
        // Kotlin checks this only when JVM assertions are enabled.
        assert(item.idx == stack.size)

        stack.add(item)

        val textView = v.findViewById<TextView>(R.id.breadcrumb_item_text)
        textView.setTextColor(textColor)
        textView.text = item.title.uppercase(Locale.getDefault())

        // Posting defers the scroll until after layout, so the newly added label at the right end
        // is in view.
        horizontalScrollView.post { horizontalScrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT) }

        textView.setOnClickListener { listener?.onClick(item) }

        viewGroup.addView(v, item.idx, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }


    /**
     * Remove last breadcrumb item of the view stack stack

     * @throws IllegalStateException when user wants to remove root item
     */
    fun removeLast() {
        // The root at index 0 is kept, so a bar holding zero or one item throws instead.
        if (stack.size <= 1)
            throw IllegalStateException("You can not remove the root item!")

        stack.pop()
        // After the pop, stack.size equals the popped item's index, which is the position of its
        // view.
        viewGroup.removeViewAt(stack.size)
    }

    interface BreadcrumbClickListener {
        fun onClick(item: Item)
    }
}
