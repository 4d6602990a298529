/*
 * Tracks a current page and a last page, both starting at 1, and turns page moves into loadItems
 * calls that subclasses implement. next moves forward only while currentPage is below lastPage;
 * otherwise it reloads the same page. jumpTo checks the range before moving.
 */
package com.veltadex.juvenile.data

/**
 * 分页数据加载器。
 */
abstract class PagedLoader<DataType> {

    private var currentPage = 1

    /**
     * Starts at 1, so until setLastPage is called, hasNextPage is false and next keeps loading
     * page 1.
     */
    private var lastPage = 1
        private set

    /**
     * 设置最大页数。
     */
    fun setLastPage(page: Int) {
        lastPage = page
    }

    /**
     * 设置当前页数。
     */
    protected fun setCurrentPage(page: Int) {
        this.currentPage = page
    }

    /**
     * 加载 page 页的数据。不会改变当前页数。
     */
    abstract fun loadItems(page: Int): DataType

    /**
     * 加载当前页的数据。
     */
    open fun loadCurrent(): DataType {
        return loadItems(currentPage)
    }

    /**
     * 加载下一页的数据。
     */
    open fun next(): DataType {
        // 若没有下一页，则不改变当前页。
        if (hasNextPage()) {
            currentPage += 1
        }
        return loadItems(currentPage)
    }

    /**
     * 加载指定页面的数据，并将其设为当前页。
     */
    open fun jumpTo(page: Int): DataType {
        checkPage(page)
        currentPage = page
        return loadItems(page)
    }

    fun hasNextPage(): Boolean {
        return currentPage < lastPage
    }

    private fun checkPage(page: Int) {
        // With lastPage 3, pages 0 and 4 throw here before currentPage changes.
        if (page !in 1..lastPage) {
            throw IndexOutOfBoundsException("The page $page is not in the range 1..$lastPage")
        }
    }
}
