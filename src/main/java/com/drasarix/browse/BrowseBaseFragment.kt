/*
 * Shows one folder's entries in either a list or a grid, both fed by one adapter over the shared
 * files list. The stack of directory entries holds the path from the root. A folder click pushes
 * onto it, while back presses and breadcrumb clicks pop it, and subclasses reload files through
 * getContent and onFolderChange. Thumbnails are fetched in batches for a window around the visible
 * rows, with at most one retriever running at a time. The arguments must come from createBundle
 * before any of the lazy properties is read.
 */
package com.drasarix.browse

import android.app.AlertDialog
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView

import com.drasarix.browse.adapter.BrowseType
import com.drasarix.browse.adapter.FileListAdapter
import com.drasarix.browse.breadcrumb.Item
import com.drasarix.browse.breadcrumb.Navigation
import com.drasarix.browse.models.DirectoryEntry
import com.drasarix.browse.models.FileEntry
import com.drasarix.browse.models.openFile
import com.drasarix.browse.services.ThumbnailRetriever
import com.drasarix.browse.tabs.BrowsePagerAdapter
import com.drasarix.browse.utils.Pointer
import com.drasarix.browse.utils.isProtected
import com.drasarix.share.R

import java.util.Stack

import kotlin.math.max
import kotlin.math.min

abstract class BrowseBaseFragment: Fragment(), BrowsePagerAdapter.FragmentBackButtonListener,
  ThumbnailRetriever.ThumbnailsRetrieverListener {
  companion object {
    val ARG_TITLE = "ARG_TITLE"
    val ARG_SELECT_ONLY = "ARG_SELECT_ONLY"
    val ARG_BROWSE_TYPE = "ARG_BROWSE_TYPE"

    /**
     * The browse type is stored by its enum name, which browseType turns back into the constant
     * with valueOf.
     */
    fun createBundle(title: String, isSelectOnly: Boolean, browseType: BrowseType): Bundle {
      val bundle = Bundle()
      bundle.putString(ARG_TITLE, title)
      bundle.putBoolean(ARG_SELECT_ONLY, isSelectOnly)
      bundle.putString(ARG_BROWSE_TYPE, browseType.name)
      return bundle
    }
  }

  /**
   * Each lazy property reads the arguments once on first access and then keeps that value.
   */
  val title: String by lazy {
    arguments.getString(ARG_TITLE)
  }
  val isSelectOnly: Boolean by lazy {
    arguments.getBoolean(ARG_SELECT_ONLY)
  }
  val browseType: BrowseType by lazy {
    BrowseType.valueOf(arguments.getString(ARG_BROWSE_TYPE))
  }


  protected var rootView: View? = null

  protected val files = ArrayList<FileEntry>()
  /**
   * The root sits at the bottom; its size sets breadcrumb indices and decides whether back can go
   * up.
   */
  protected val stack = Stack<DirectoryEntry>()
  protected var breadcrumbs: Navigation? = null
  protected var thumbnailRetriever: ThumbnailRetriever? = null
  /**
   * Positions in files covered by the last thumbnail batch. With -1 and -1, the first call starts
   * a batch as soon as files holds at least one entry, because lastShown is then 0 or more. An
   * empty list gives lastShown -1, which starts nothing.
   */
  protected var firstIndex = -1
  protected var lastIndex = -1

  protected var listView: ListView? = null
  protected var gridView: GridView? = null

  /**
   * The adapter is built with this holder at construction; onCreateView fills in the activity's
   * listener later.
   */
  protected var selectListener = Pointer<BrowseFragment.FileSelectListener>()
  protected val listAdapter = FileListAdapter(files, BrowseActivity.selectedFiles,
      selectListener, false)

  protected var currentSelection = "_INIT"

  /**
   * Saved in onPause and read by resetScroll to bring back the scroll position.
   */
  var onPauseFirstVisiblePosition = 0
  var onPauseTopShift = 0

  abstract fun onFolderChange()

  abstract fun initRoot()

  abstract fun getContent()

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    listAdapter.context = context
  }

  override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?,
                            savedInstanceState: Bundle?): View? {
    super.onCreateView(inflater, container, savedInstanceState)
    // The safe cast leaves the listener null when the activity is not a BrowseActivity.
    selectListener.set((activity as? BrowseActivity)?.selectListener)
    val rootView = inflater!!.inflate(R.layout.fragment_browse, container, false)
    breadcrumbs = rootView.findViewById<Navigation>(R.id.browse_breadcrumbs)
    // A view created again after the first one marks the selection state as a refresh.
    if (currentSelection != "_INIT")
      currentSelection = "_REFRESH"

    val listView = rootView.findViewById<ListView>(R.id.files_list)
    val gridView = rootView.findViewById<GridView>(R.id.files_grid)

    this.listView = listView
    this.gridView = gridView
    this.rootView = rootView

    gridView.adapter = listAdapter
    listView.adapter = listAdapter

    listView.onItemClickListener = itemClickListener
    gridView.onItemClickListener = itemClickListener

    listView.onItemLongClickListener = itemLongClickListener
    gridView.onItemLongClickListener = itemLongClickListener

    listView.setOnScrollListener(object: AbsListView.OnScrollListener {
      override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {}
      override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int,
                            totalItemCount: Int) {
        retrieveThumbnails()
      }
    })

    gridView.setOnScrollListener(object: AbsListView.OnScrollListener {
      override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {}
      override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int,
                            totalItemCount: Int) {
        retrieveThumbnails()
      }
    })

    // The stack outlives the view, so a recreated view shows the same folder instead of building
    // the root again.
    if (stack.isEmpty())
      initRoot()
    refreshBreadcrumbs()
    onScreen()
    return rootView
  }

  override fun onPause() {
    onPauseFirstVisiblePosition = firstVisiblePosition
    onPauseTopShift = topShift
    super.onPause()
  }

  override fun onBackPressed(): Boolean {
    // The root is never popped; returning false lets the caller handle back at the root.
    return if (stack.size <= 1) false else {
      stack.pop()
      breadcrumbs!!.removeLast()
      onFolderChange()
      true
    }
  }

  fun refreshBreadcrumbs() {
    val breadcrumbs = this.breadcrumbs!!
    breadcrumbs.removeAll()
    for (entry in stack)
      // The list was just emptied, so each index matches the entry's stack position, for example
      // root, A and B get 0, 1 and 2.
      breadcrumbs.addItem(Item(entry.name, breadcrumbs.size))
    breadcrumbs.listener = breadcrumbListener
  }

  private val breadcrumbListener = object : Navigation.BreadcrumbClickListener {
    override fun onClick(item: Item) {
      val breadcrumbs = this@BrowseBaseFragment.breadcrumbs!!
      // Pops until the clicked item is on top: clicking index 1 with a stack of 3 pops once.
      while (stack.size > item.idx + 1) {
        stack.pop()
        breadcrumbs.removeLast()
      }
      onFolderChange()
    }
  }

  private fun onScreen() {
    getContent()
    refreshBreadcrumbs()
  }

  override fun onResume() {
    super.onResume()
    // Thumbnails load only when the page is both visible and resumed, and this covers resume
    // arriving after visibility.
    if (userVisibleHint)
      retrieveThumbnails()
  }

  override fun setUserVisibleHint(isVisibleToUser: Boolean) {
    super.setUserVisibleHint(isVisibleToUser)
    // This covers visibility arriving after resume.
    if (isVisibleToUser && isResumed)
      retrieveThumbnails()
  }

  protected val firstVisiblePosition: Int
    get() = if (listAdapter.browseType.isGrid)
      gridView!!.firstVisiblePosition
    else
      listView!!.firstVisiblePosition

  protected val lastVisiblePosition: Int
    get() = if (listAdapter.browseType.isGrid)
      gridView!!.lastVisiblePosition
    else
      listView!!.lastVisiblePosition

  /**
   * Pixel offset of the first child's top from the padding edge, negative when it is partly
   * scrolled off, and 0 when there is no child.
   */
  protected val topShift: Int
    get() {
      var topShift = 0
      val v = getChildAt(0)
      if (v != null) {
        val padding = if (listAdapter.browseType.isGrid)
          gridView!!.paddingTop
        else
          listView!!.paddingTop
        topShift = v.top - padding
      }
      return topShift
    }

  protected fun resetScroll() {
    if (listAdapter.browseType.isGrid)
      // Posting defers the selection until the view has handled its pending layout.
      gridView!!.post {
        gridView!!.setSelection(onPauseFirstVisiblePosition)
      }
    else
      listView!!.post {
        listView!!.setSelectionFromTop(onPauseFirstVisiblePosition, onPauseTopShift)
      }
  }

  protected fun getChildAt(index: Int): View? = if (listAdapter.browseType.isGrid)
    gridView!!.getChildAt(index)
  else
    listView!!.getChildAt(index)

  protected fun getParentView(): ViewGroup = if (listAdapter.browseType.isGrid)
    gridView!!
  else
    listView!!

  @Synchronized
  fun retrieveThumbnails() {
    if (userVisibleHint && isResumed && thumbnailRetriever == null) {
      var firstShown = 0
      // These defaults, the first 20 items, stay in place when the view positions throw
      // IllegalStateException. Otherwise the window is 5 rows above and 10 below the visible ones:
      // visible 30 to 40 out of 100 files gives 25 to 50.
      var lastShown = min(19, files.size - 1)
      try {
        firstShown = max(0, firstVisiblePosition - 5)
        lastShown = min(files.size - 1, lastVisiblePosition + 10)
      } catch (e: IllegalStateException) {
      }
      Log.d("Test", "Test")
      // A batch starts only when the window reaches past the last one. After 25 to 50, a window of
      // 27 to 48 starts nothing, and a new batch replaces the range instead of merging with it.
      if (firstShown < firstIndex || lastShown > lastIndex) {
        try {
          // subList excludes its end, hence the +1. Any exception is discarded; if it happens
          // before the assignment, no retriever is recorded.
          val visibleList = files.subList(firstShown, lastShown + 1).toTypedArray()
          thumbnailRetriever = ThumbnailRetriever(context!!, this)
          firstIndex = firstShown
          lastIndex = lastShown
          thumbnailRetriever!!.execute(*visibleList)
        } catch (e: Exception) {
        }
      }
    }
  }

  override fun onThumbnailsRetrieved(idx: Int) {
    // idx counts from the start of the batch: with firstIndex 25, idx 3 is file 28. That row is
    // redrawn only while on screen, using child index 28 minus the first visible position.
    val actualIdx = idx + firstIndex
    if (firstVisiblePosition <= actualIdx && actualIdx <= lastVisiblePosition)
      listAdapter.updateThumbnail(actualIdx, getChildAt(actualIdx - firstVisiblePosition), getParentView())
    retrieveThumbnails()
  }

  override fun onAllThumbnailsRetrieved() {
    // Clearing the field lets the next retrieveThumbnails call start a new batch.
    thumbnailRetriever = null
  }

  private val itemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
    onItemClick(position)
  }

  private val itemLongClickListener = AdapterView.OnItemLongClickListener { parent, view, position, id ->
    onItemLongClick(position)
  }

  private fun onItemClick(position: Int) {
    val entry = listAdapter.getItem(position) as FileEntry
    val file = entry.file
    // Checks run in order: protected, then directory, then select-only mode, else the file is
    // opened.
    if (file.isProtected())
      AlertDialog.Builder(context).setTitle("Protected").show()
    else if (file.isDirectory) {
      // The new breadcrumb takes the current size as its index, matching the entry's position in
      // the stack.
      stack.add(DirectoryEntry(file, entry.name))
      breadcrumbs!!.addItem(Item(entry.name, breadcrumbs!!.size))
      onScreen()
    } else if (isSelectOnly)
      select(position)
    else
      openFile(entry, context!!, position, files)
  }

  private fun onItemLongClick(position: Int): Boolean {
    val entry = listAdapter.getItem(position) as FileEntry
    val file = entry.file
    // Returning false leaves long presses on protected files and directories unconsumed.
    if (file.isProtected() || file.isDirectory)
      return false
    else {
      openFile(entry, context!!, position, files)
      return true
    }
  }

  fun select(position: Int) {
    val view = if (listAdapter.browseType.isGrid)
      // Children exist only for rows on screen, so the child index is the position minus the first
      // visible one.
      gridView!!.getChildAt(position - firstVisiblePosition)
    else
      listView!!.getChildAt(position - firstVisiblePosition)
    listAdapter.select(position, view)
  }

  fun setEmpty(isEmpty: Boolean) {
    val emptyView = rootView!!.findViewById<TextView>(R.id.files_empty)
    val loadingView = rootView!!.findViewById<TextView>(R.id.files_loading)
    // The loading text is hidden whether or not the result is empty.
    loadingView.visibility = View.GONE
    if (isEmpty)
      emptyView.visibility = View.VISIBLE
    else
      emptyView.visibility = View.GONE
  }

  fun switchView(browseType: BrowseType) {
    // Both views drop the adapter first, and only the view matching the new type gets it back.
    listView!!.adapter = null
    gridView!!.adapter = null
    listAdapter.browseType = browseType
    when (browseType) {
      BrowseType.APPS -> {
        // Apps use a fixed 4 columns. Types without a branch leave the grid settings as they were.
        gridView!!.numColumns = 4
        gridView!!.stretchMode = GridView.STRETCH_SPACING
      }
      BrowseType.IMAGES -> {
        // The column count follows the view width.
        gridView!!.numColumns = GridView.AUTO_FIT
        gridView!!.stretchMode = GridView.STRETCH_COLUMN_WIDTH
      }
      else -> {
      }
    }
    if (browseType.isGrid) {
      listView!!.visibility = View.GONE
      gridView!!.visibility = View.VISIBLE
      gridView!!.adapter = listAdapter
    } else {
      gridView!!.visibility = View.GONE
      listView!!.visibility = View.VISIBLE
      listView!!.adapter = listAdapter
    }
  }
}
