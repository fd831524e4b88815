package com.android.common.activity

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import com.android.common.R

/**
 * BaseActivity with the layout's toolbar (R.id.toolbar, if any) as action bar and an optional
 * menu from getToolbarMenu().
 */
abstract class ToolbarActivity : BaseActivity() {

    var menu: Menu? = null

    override fun initData(savedInstanceState: Bundle?) {
        findViewById<Toolbar>(R.id.toolbar)?.let { setSupportActionBar(it) }
    }

    /** Menu resource of the toolbar, -1 for none. */
    open fun getToolbarMenu(): Int = -1

    /** Runs when the menu's menu_refresh item is tapped. */
    open fun toolbarRefresh() {
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (getToolbarMenu() != -1) {
            menuInflater.inflate(getToolbarMenu(), menu)
            this.menu = menu
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_refresh) {
            toolbarRefresh()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
