package com.evberel.ui.about.copiedClasses

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.liveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evberel.ui.about.LibsViewModel
import com.mikepenz.aboutlibraries.Libs
import com.mikepenz.aboutlibraries.LibsBuilder
import com.mikepenz.aboutlibraries.R
import com.mikepenz.aboutlibraries.util.withContext
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.GenericItem
import com.mikepenz.fastadapter.adapters.ItemAdapter
import kotlinx.coroutines.Dispatchers

/**
 * The list of the about screen: the header and the app's libraries that LibsViewModel supplies
 * (library data from the raw resource aboutlibraries.json). Filterable by library name.
 */
class LibsSupportFragment : Fragment(), Filterable {
    private val itemAdapter = ItemAdapter<GenericItem>()
    private val fastAdapter = FastAdapter.with(itemAdapter)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_opensource, container, false)
        // The layout's root is the list (id cardListView).
        val recyclerView = view as RecyclerView
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = fastAdapter

        // While a search runs only the libraries whose name holds the query are shown.
        itemAdapter.itemFilter.filterPredicate = { item, constraint ->
            item is LibraryItem && item.library.name.contains(constraint ?: "", ignoreCase = true)
        }

        val ctx = requireContext()
        val viewModel = ViewModelProvider(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                LibsViewModel(ctx.applicationContext, LibsBuilder(), Libs.Builder().withContext(ctx)) as T
        })[LibsViewModel::class.java]

        // The view model emits from Dispatchers.Main, so the flow is collected there too.
        liveData(Dispatchers.Main) { viewModel.listItems.collect { emit(it) } }
            .observe(viewLifecycleOwner) { itemAdapter.setNewList(it) }
        return view
    }

    override fun getFilter(): Filter = itemAdapter.itemFilter
}
