/*
 * A RecyclerView adapter that lists camera names from monitorList, highlights the row whose id
 * equals MonitorActivity.cameraID, and on a tap highlights that row and hands its DeviceCamera to
 * the callback. Binding stores each row's position in the view tag, and the click listener reads
 * it back to find the camera. lastSelectTextView is shared by binding and clicks, so only one row
 * is drawn in the highlight color at a time. Callers change monitorList and then call updateUI to
 * redraw.
 */
package com.cynonex.digital_laboratory.monitor

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cynonex.digital_laboratory.R
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class MonitorInfoAdapter(c : Context,cb : (DeviceCamera) -> Unit) : RecyclerView.Adapter<MonitorInfoAdapter.ViewHolder>() {


    /**
     * Both binding and clicks index this list by position, so change it only before calling
     * updateUI.
     */
    var monitorList = java.util.ArrayList<DeviceCamera>()
    var context: Context = c
    var mOnClickCallback = cb;

    val TAG = MonitorInfoAdapter::class.java.name
    /**
     * Holds the row currently drawn in the highlight color, so the next click can turn it back to
     * white.
     */
    var lastSelectTextView: TextView? = null
    /**
     * Set only by clicks, to the name of the last tapped camera.
     */
    var currentCameraName = ""

    init {
        Log.d(TAG,"created")
        this.context = c;
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        Log.d(TAG,"onCreateViewHolder create view holder "+viewType)
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.monitor_info_item, parent, false)

        // Each created view gets its own listener, which finds the camera through the position tag
        // set in onBindViewHolder.
        view.setOnClickListener(ClickListener())
        return ViewHolder(view)

    }

    override fun getItemCount(): Int {
        Log.d(TAG,"getItemCount size: "+monitorList.size)
        return monitorList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        Log.d(TAG,"onBindViewHolder position: "+position+", info name： "+monitorList[position].name)
        holder.info = monitorList[position]
        holder.nameView.text = monitorList[position].name

        // The position is read back in the click listener
        holder.itemView.tag = position

        // INVISIBLE rather than GONE, so rows with an empty name still take up their space in the
        // list.
        if(holder.nameView.text==""){
            holder.itemView.visibility = View.INVISIBLE
        } else {
            holder.itemView.visibility = View.VISIBLE
        }
        // The else branch resets the color because a recycled holder keeps the color of the row it
        // showed before.
        if(holder.info.id == MonitorActivity.cameraID) {
            Log.d(TAG,"onBindViewHolder holder camera name: "+holder.info.id +", monitor eid: "+MonitorActivity.cameraID)
            holder.nameView.setTextColor(Color.parseColor("#ff00FF7F"))
            lastSelectTextView = holder.nameView
        } else {
            holder.nameView.setTextColor(Color.WHITE)
        }
    }

    /**
     * Recolors the tapped row, turns the previous one white, records the camera name and then
     * calls the callback with that camera.
     */
    inner class ClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            val tv: TextView? = v?.findViewById(R.id.name_value)
            if (tv == null) {
                Log.w(TAG,"could not find view")
            } else {
                tv.setTextColor(Color.parseColor("#ff00FF7F"))
                lastSelectTextView?.setTextColor(Color.WHITE)
                lastSelectTextView = tv
                currentCameraName = monitorList[v!!.tag as Int].name
                mOnClickCallback(monitorList[v.tag as Int])
            }
        }
    }

    fun updateUI(){
        // doAsync starts a background task whose only job is to post back through uiThread, where
        // `it` is this adapter, so notifyDataSetChanged runs on the main thread.
        doAsync {
            uiThread {
                Log.d(TAG, "ui thread size: "+ it.monitorList.size)
                it.notifyDataSetChanged()
            }
        }
    }


    /**
     * Looks up the name view once per holder, so binding does not search the view tree again.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var info = DeviceCamera()
        var nameView: TextView = itemView.findViewById(R.id.name_value)
    }
}
