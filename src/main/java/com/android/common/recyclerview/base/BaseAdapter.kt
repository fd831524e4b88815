package com.android.common.recyclerview.base

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Adapter over a list, each item in a row of layoutId bound by convert. The list is read live,
 * so the owner changes it and calls notifyDataSetChanged.
 */
abstract class BaseAdapter<T>(
    private val context: Context,
    private val datas: MutableList<T>?,
    private val layoutId: Int
) : RecyclerView.Adapter<BaseViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder =
        BaseViewHolder(LayoutInflater.from(context).inflate(layoutId, parent, false))

    override fun getItemCount(): Int = datas?.size ?: 0

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        convert(holder, datas?.get(position))
    }

    abstract fun convert(holder: BaseViewHolder?, t: T?)
}
