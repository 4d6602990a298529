/*
 * Shows a list of Author items in a RecyclerView. Each submitted list is diffed in the background
 * through AsyncListDiffer. The optional listener is passed to every holder the adapter creates.
 */
package com.veltadex.juvenile.ui.author2

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.RecyclerView
import com.veltadex.juvenile.R
import com.veltadex.juvenile.ui.model.Author
import com.veltadex.juvenile.ui.slideguide.AdapterListUpdateCallback

class AuthorAdapter(private val listener: AuthorActionListener? = null) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val authorDiffer = AsyncListDiffer<Author>(AdapterListUpdateCallback(this), Author.createDiffer())

    fun submitList(list: List<Author>) {
        authorDiffer.submitList(list)
    }

    fun updateAuthor(author: Author) {
        // Replaces the first item with the same id in a copy of the differ's read-only current
        // list and submits that copy. An id not in the list is ignored.
        val i = authorDiffer.currentList.mapIndexedNotNull { index, item -> if (item.id == author.id) index else null }.firstOrNull() ?: return
        val list = authorDiffer.currentList.toMutableList()
        list[i] = author
        submitList(list)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Always creates an AuthorViewHolder, so the type check in onBindViewHolder matches every
        // holder this adapter makes.
        return AuthorViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_author, parent, false), listener)
    }

    override fun getItemCount(): Int = authorDiffer.currentList.size

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, index: Int) {
        if (viewHolder is AuthorViewHolder) {
            viewHolder.bind(authorDiffer.currentList[index])
        }
    }

}
