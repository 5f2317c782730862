/*
 * Binds a shared list of NotificationData into a RecyclerView whose layout depends on the type
 * string. For "RECEIVED" each row is a notification; for any other value, including null, row 0 is
 * a fixed default row and notifications start at row 1. getItemViewType, getItemCount,
 * bindReceivedItem and the click handler in NormalViewHolder each apply this one-row offset and
 * must stay in step. Panel rows fill in their title, message, relative time, image, call-to-action
 * and read state, and clicks on the row or its call-to-action go to the
 * OnNotificationClickListener. clear and addItems change the caller's list and rebind everything.
 */
package co.valmera.app.ui.common.notifications.recieve

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.notifications.NotificationData
import jc.isNonEmpty
import jc.toVisibility
import utils.DateUtils2
import utils.ImageLoader
import java.util.ArrayList

class NotificationListAdapter(
        private val context: Context,
        private val notifications: ArrayList<NotificationData>,
        private val type: String? = null,
        private val notificationListListner: OnNotificationClickListener,
        private val inflater: LayoutInflater = LayoutInflater.from(context)) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Only the first row of a non-RECEIVED list is the default row; every other position, and
     * every row of a RECEIVED list, is a panel.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0 && type != "RECEIVED") {
            VIEW_DEFAULT
        } else {
            VIEW_PANEL
        }
    }

    // Sent and scheduled lists carry an extra default row at the top
    override fun getItemCount() =
            when (type) {
                "SCHEDULED", "SENT" ->
                    1 + notifications.size
                "RECEIVED" -> notifications.size
                else -> 1 + notifications.size
            }

    /**
     * The adapter holds the same list object that was passed to its constructor, so this empties
     * the caller's list too, then redraws all rows.
     */
    fun clear() {
        notifications.clear()
        notifyDataSetChanged()
    }

    /**
     * Appends after the existing items and rebinds every row, including the default row.
     */
    fun addItems(notificationList: ArrayList<NotificationData>) {
        notifications.addAll(notificationList)
        notifyDataSetChanged()
    }

    /**
     * Any view type other than the two returned by getItemViewType is rejected with
     * IllegalArgumentException.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_PANEL -> {
                val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_notification_panel, parent, false)
                NormalViewHolder(view)
            }
            VIEW_DEFAULT -> {
                val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_notification_default, parent, false)
                DefaultViewHolder(view)
            }
            else -> throw IllegalArgumentException()
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {
            VIEW_PANEL -> bindReceivedItem(holder, position)
            VIEW_DEFAULT -> bindDefaultItem(holder, position)
            else -> throw IllegalArgumentException()
        }
    }

    private fun bindReceivedItem(holder: RecyclerView.ViewHolder, position: Int) {
        val panelViewHolder = holder as NormalViewHolder
        // Example: type "SENT" with three notifications gives four rows; position 1 maps to
        // notifications[0] and position 3 to notifications[2].
        val notification = if (type == "RECEIVED")
            notifications[position]
        else
            notifications[position - 1]

        // Each field sets its visibility in both branches because holders are recycled and would
        // otherwise keep a previous row's state.
        if (!TextUtils.isEmpty(notification.type)) {
            panelViewHolder.getTitleView().text = notification.type
            panelViewHolder.getTitleView().visibility = View.VISIBLE
        } else {
            panelViewHolder.getTitleView().visibility = View.GONE
        }

        if (!TextUtils.isEmpty(notification.message)) {
            panelViewHolder.getDetailView().text = notification.message
            panelViewHolder.getDetailView().visibility = View.VISIBLE
        } else {
            panelViewHolder.getDetailView().visibility = View.GONE
        }

        if (!TextUtils.isEmpty(notification.notificationDate)) {
            panelViewHolder.getTimeAgoView().text =
                    DateUtils2.getTimeAgo(notification.notificationDate, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            panelViewHolder.getTimeAgoView().visibility = View.VISIBLE
            panelViewHolder.getTimeAgoIcon().visibility = View.VISIBLE
        } else {
            panelViewHolder.getTimeAgoView().visibility = View.GONE
            // The clock icon becomes INVISIBLE rather than GONE, so it keeps its space while the
            // text collapses.
            panelViewHolder.getTimeAgoIcon().visibility = View.INVISIBLE
        }

        // A null or an empty image URL hides the icon; only a non-empty URL starts a load with the
        // placeholder.
        if (notification.imageUrl != null) {
            if (!TextUtils.isEmpty(notification.imageUrl)) {
                panelViewHolder.getIconView().visibility = View.VISIBLE
                ImageLoader.loadImage(panelViewHolder.getIconView(),
                        notification.imageUrl,
                        R.drawable.notification_placeholder)
            } else {
                panelViewHolder.getIconView().visibility = View.GONE
            }
        } else {
            panelViewHolder.getIconView().visibility = View.GONE
        }

        panelViewHolder.getCtaButton().visibility = notification.ctaText.isNonEmpty().toVisibility()
        // The text is set only when ctaText is non-null; otherwise the recycled button keeps its
        // previous text, and only the visibility set above governs what is shown.
        notification.ctaText?.run {
            panelViewHolder.getCtaButton().text = this
        }

        val isRead = notification.isRead
        // Unread styling applies only to RECEIVED lists and only when isRead is exactly 0. A null
        // isRead is drawn as read, with a white background and the read logo placeholder.
        if (!TextUtils.isEmpty(type) && type == "RECEIVED") {
            if (isRead != null && isRead == 0) {
                panelViewHolder.itemView
                        .setBackgroundColor(ContextCompat.getColor(context, R.color.lightblue))
                ImageLoader.loadImage(panelViewHolder.getLogoView(),
                        notification.iconUrl, R.drawable.ic_notification_unread)
            } else {
                panelViewHolder.itemView
                        .setBackgroundColor(ContextCompat.getColor(context, R.color.white))
                ImageLoader.loadImage(panelViewHolder.getLogoView(),
                        notification.iconUrl, R.drawable.ic_notification_read)
            }
        } else {
            panelViewHolder.itemView
                    .setBackgroundColor(ContextCompat.getColor(context, R.color.white))
            ImageLoader.loadImage(panelViewHolder.getLogoView(),
                    notification.iconUrl, R.drawable.ic_notification_read)
        }
    }

    /**
     * Binds nothing, so the default row shows only what its layout inflates.
     */
    private fun bindDefaultItem(holder: RecyclerView.ViewHolder, position: Int) {
    }

    interface OnNotificationClickListener {
        fun onNotificationClicked(data: NotificationData)
    }

    /**
     * Has no click listener, so the default row never reports clicks.
     */
    inner class DefaultViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    inner class NormalViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val titleText: TextView = itemView.findViewById(R.id.tv_title)
        private val detailText: TextView = itemView.findViewById(R.id.tv_detail)
        private val timeAgoText: TextView = itemView.findViewById(R.id.tv_time_ago)
        private val logoImage: ImageView = itemView.findViewById(R.id.iv_notification_logo)
        private val iconImage: ImageView = itemView.findViewById(R.id.iv_notification)
        private val timeAgoImage: ImageView = itemView.findViewById(R.id.iv_time_ago)
        private val ctaText: TextView = itemView.findViewById(R.id.tv_cta_text)

        /**
         * Listeners are set once per holder. They read adapterPosition at click time, so a holder
         * reused for another row reports that row.
         */
        init {
            itemView.setOnClickListener {
                onItemClick(this, it)
            }
            ctaText.setOnClickListener {
                onCtaClick(this, it)
            }
        }

        fun getCtaButton() = ctaText

        fun getDetailView() = detailText

        fun getIconView() = iconImage

        fun getLogoView() = logoImage

        fun getTimeAgoIcon() = timeAgoImage

        fun getTimeAgoView() = timeAgoText

        fun getTitleView() = titleText

        private fun onItemClick(viewHolder: NormalViewHolder, view: View) {
            // A holder with no adapter position, such as during a pending data change, ignores the
            // click.
            if (adapterPosition != RecyclerView.NO_POSITION) {
                // A visible call-to-action button takes the click instead of the row
                if (ctaText.visibility != View.VISIBLE) {
                    onNotificationClick()
                }
            }
        }

        private fun onCtaClick(viewHolder: NormalViewHolder, view: View) {
            if (adapterPosition == RecyclerView.NO_POSITION) {
                return
            }
            onNotificationClick()
        }

        /**
         * Uses the same offset as binding: for any type other than RECEIVED the item is
         * notifications[adapterPosition - 1]. For RECEIVED it also repaints the row white and
         * gives the logo a gray circle background, which marks it as read on screen without
         * changing isRead.
         */
        private fun onNotificationClick() {
            if (!type.isNonEmpty() || type != "RECEIVED") {
                val clickedItem = notifications[adapterPosition - 1]
                notificationListListner.onNotificationClicked(clickedItem)
            } else {
                val clickedItem = notifications[adapterPosition]
                notificationListListner.onNotificationClicked(clickedItem)
                itemView
                        .setBackgroundColor(ContextCompat.getColor(context, R.color.white))
                logoImage.setBackgroundResource(R.drawable.shape_circle_gray_no_outline)
            }
        }
    }

    companion object {

        private const val VIEW_PANEL = 1

        private const val VIEW_DEFAULT = 2
    }

}
