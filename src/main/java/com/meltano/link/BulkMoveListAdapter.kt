/*
 * Shows plain strings in the platform's single-line list item layout, with every row's text forced
 * to white.
 */
package com.meltano.link

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

class BulkMoveListAdapter(ctx: HomeActivity, items: List<String>) :
    ArrayAdapter<String>(ctx, android.R.layout.simple_list_item_1, items) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent)
        (view as? TextView)?.setTextColor(Color.WHITE)
        return view
    }
}
