package com.lorvolia.base.ui

import androidx.recyclerview.widget.RecyclerView

/**
 * A list adapter over items, with the full list kept in originalItems for filtering, and the
 * paging state (a page is loading, all pages are loaded) that the screens set as they fetch.
 */
abstract class BaseRecyclerAdapter<T, VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>() {

    @get:JvmName("itemList") @set:JvmName("assignItems")
    var items: ArrayList<T> = ArrayList()
        set(value) {
            field = value
            originalItems = ArrayList(value)
            notifyDataSetChanged()
        }

    @get:JvmName("originalItemList")
    var originalItems: ArrayList<T> = ArrayList()
        private set

    @get:JvmName("allItemsLoadedValue") @set:JvmName("assignAllItemsLoaded")
    var allItemsLoaded = false

    var isLoading = false
        private set

    fun getItems(): ArrayList<T> = items

    fun getOriginalItems(): ArrayList<T> = originalItems

    fun setItems(items: ArrayList<out T>) {
        this.items = ArrayList(items)
    }

    fun appendItems(newItems: ArrayList<out T>) {
        val start = items.size
        items.addAll(newItems)
        originalItems.addAll(newItems)
        notifyItemRangeInserted(start, newItems.size)
    }

    fun removeItem(index: Int) {
        originalItems.remove(items.removeAt(index))
        notifyItemRemoved(index)
    }

    fun setLoading(isLoading: Boolean) {
        this.isLoading = isLoading
    }

    fun setAllItemsLoaded(allItemsLoaded: Boolean) {
        this.allItemsLoaded = allItemsLoaded
    }

    override fun getItemCount(): Int = items.size
}
