package com.android.common.recyclerview.base

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun getView(id: Int): View? = itemView.findViewById(id)
}
