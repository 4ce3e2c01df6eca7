package com.evberel.ui.about.copiedClasses

import android.view.View
import com.mikepenz.aboutlibraries.LibsBuilder
import com.mikepenz.aboutlibraries.entity.Library
import com.mikepenz.fastadapter.items.AbstractItem
import com.mikepenz.aboutlibraries.ui.item.LibraryItem as LibsLibraryItem

/**
 * One library of the about screen: name, author, version, description and licence.
 * aboutlibraries' own library item (final there) does the layout and the binding; the library is
 * kept here for the screen's search filter.
 */
class LibraryItem(val library: Library, builder: LibsBuilder) : AbstractItem<LibsLibraryItem.ViewHolder>() {
    private val item = LibsLibraryItem(library, builder)

    override var isSelectable: Boolean
        get() = false
        set(_) {}

    override val type: Int
        get() = item.type

    override val layoutRes: Int
        get() = item.layoutRes

    override fun getViewHolder(v: View): LibsLibraryItem.ViewHolder = item.getViewHolder(v)

    override fun bindView(holder: LibsLibraryItem.ViewHolder, payloads: List<Any>) {
        super.bindView(holder, payloads)
        item.bindView(holder, payloads)
    }
}
