/*
 * Shows each string of a fixed list as one RecyclerView item by inflating item_page and filling
 * its page_text view. Until updateTextSize is called, views keep the size set in the layout. After
 * that, every bind applies the stored size.
 */
package com.prinevia.fb2reader

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class PageAdapter(private val pages: List<String>) :
    RecyclerView.Adapter<PageAdapter.PageViewHolder>() {

    private var textSize: Float? = null

    class PageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val textView: TextView = view.findViewById(R.id.page_text)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_page, parent, false)
        return PageViewHolder(view)
    }

    override fun onBindViewHolder(holder: PageViewHolder, position: Int) {
        holder.textView.text = pages[position]
        textSize?.let { holder.textView.textSize = it }
    }

    override fun getItemCount(): Int = pages.size

    fun updateTextSize(textSize: Float) {
        this.textSize = textSize
        // Rebinding every item makes the pages already on screen pick up the new size.
        notifyDataSetChanged()
    }
}
