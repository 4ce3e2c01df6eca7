package com.evberel.ui.about.copiedClasses

import android.graphics.drawable.Drawable
import android.view.View
import com.mikepenz.aboutlibraries.LibsBuilder
import com.mikepenz.fastadapter.items.AbstractItem
import com.mikepenz.aboutlibraries.ui.item.HeaderItem as LibsHeaderItem

/**
 * First row of the about screen: app icon, name, version, description and the special buttons
 * that LibsViewModel configures on the builder. aboutlibraries' own header item (final there)
 * does the layout and the binding.
 */
class HeaderItem(builder: LibsBuilder) : AbstractItem<LibsHeaderItem.ViewHolder>() {
    private val header = LibsHeaderItem(builder)

    fun withAboutVersionName(aboutVersionName: String?): HeaderItem = apply { header.withAboutVersionName(aboutVersionName) }

    fun withAboutVersionCode(aboutVersionCode: Int?): HeaderItem = apply { header.withAboutVersionCode(aboutVersionCode) }

    fun withAboutIcon(aboutIcon: Drawable?): HeaderItem = apply { header.withAboutIcon(aboutIcon) }

    override var isSelectable: Boolean
        get() = false
        set(_) {}

    override val type: Int
        get() = header.type

    override val layoutRes: Int
        get() = header.layoutRes

    override fun getViewHolder(v: View): LibsHeaderItem.ViewHolder = header.getViewHolder(v)

    override fun bindView(holder: LibsHeaderItem.ViewHolder, payloads: List<Any>) {
        super.bindView(holder, payloads)
        header.bindView(holder, payloads)
    }
}
