/*
 * Shows a right-side panel listing video groups, each expandable into clickable child items. show
 * builds a GroupAdapter over the groups and opens the panel. Tapping a group's arrow either
 * toggles it or, if it has no children yet, asks the GroupLoader to fetch them. The result comes
 * back through GroupFetchCallback as a JSON array string, which refills that group and expands it.
 * Tapping an unlocked child passes it to the OnChildSelectedListener, and locked groups and items
 * ignore taps.
 */
package com.zenrira.demo.video.k;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrira.video.R;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

public class MoreVideoPopup extends RightPanelPopup {

    /**
     * Replaced on every show call and read when a child is clicked.
     */
    private OnChildSelectedListener childSelectListener;

    private GroupAdapter adapter;
    public MoreVideoPopup(@NonNull Context context) {
        super(context);
    }

    public interface OnChildSelectedListener {
        void onChildSelected(MoreVideoGroup.MoreVideoItem childItem);
    }

    /**
     * Only onResult is acted on here, and it expects a String holding a JSON array of items.
     */
    public interface FetchCallback{
        void onResult(Object mediaList);

        void onNotify(String code, String message, Object extra);

        void onComplete();
    }

    public interface GroupLoader{
        void loadChildren(MoreVideoGroup group, FetchCallback callback);
    }

    /**
     * Set by show; used only when an unlocked, collapsed group with an empty child list is tapped.
     */
    GroupLoader loader;

    public void show(
            @NonNull View anchorView,
            List<MoreVideoGroup> groups,
            MoreVideoGroup.MoreVideoItem selected,
            OnChildSelectedListener childSelectListener,
            GroupLoader groupLoader){
        Log.d("原生","PlayerMoreVideoPopupWindow:+show");
        // A null group list returns before anything is stored or shown; the previous listener and
        // loader stay in place.
        if (groups == null) {
            return;
        }
        this.childSelectListener = childSelectListener;
        this.loader = groupLoader;

        // A fresh adapter per show, so the highlight follows the item passed in this call.
        adapter = new GroupAdapter(anchorView.getContext(), groups,selected);
        super.setAdapter(adapter);

        super.showAt(anchorView);
    }


    class GroupAdapter extends RecyclerView.Adapter<GroupHolder> {
        List<MoreVideoGroup> groups;
        private Context context;
        private MoreVideoGroup.MoreVideoItem selected;

        public GroupAdapter(Context context, List<MoreVideoGroup> groups, MoreVideoGroup.MoreVideoItem selected) {
            this.context = context;
            // Copies the list but not the groups, so expansion and loaded children change the
            // caller's group objects too.
            this.groups = new ArrayList<>();
            this.groups.addAll(groups);
            this.selected = selected;
        }

        @NonNull
        @Override
        public GroupHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bsyv_p_item_right_more_video, parent, false);
            return new GroupHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull GroupHolder holder, final int position) {

            holder.title.setText(groups.get(position).getTitle());
            holder.title.setVisibility(View.VISIBLE);
            // Child rows are rebuilt on every bind; clearing first keeps rebinding from
            // duplicating them.
            holder.childContainer.removeAllViews();
            for (int i = 0; i < groups.get(position).getChildren().size(); i++) {
                View childView = LayoutInflater.from(context).inflate(R.layout.bsyc_p_item_right_more_video_child, null);
                TextView name = childView.findViewById(R.id.tv_name);
                final int childIndex = i;
                name.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Locked items (lockStatus 1) swallow the click.
                        if (groups.get(position).getChildren().get(childIndex).getLockStatus()==1){
                            // 锁定的视频不能播放
                        }else {
                            childSelectListener.onChildSelected(groups.get(position).getChildren().get(childIndex));
                        }
                    }
                });
                name.setText(groups.get(position).getChildren().get(i).getMediaTitle());
                // Highlight is by mediaId, so selected must be non-null and every child needs a
                // mediaId.
                if (groups.get(position).getChildren().get(i).getMediaId().equals(selected.getMediaId())){
                    name.setTextColor(Color.parseColor("#FF8609"));
                    name.setBackgroundResource(R.drawable.more_video_bg_selected);
                }else {
                    name.setTextColor(Color.WHITE);
                    name.setBackgroundResource(R.drawable.more_video_bg);
                }
                ImageView lock=childView.findViewById(R.id.image_lock);
                if (groups.get(position).getChildren().get(i).getLockStatus()==1){
                    lock.setVisibility(View.VISIBLE);
                }else {
                    lock.setVisibility(View.INVISIBLE);
                }
                holder.childContainer.addView(childView);
            }
            // 控制展开/收起
            if (groups.get(position).getLockStatus()==1){
                holder.childContainer.setVisibility(View.GONE);
                holder.arrow.setImageResource(R.mipmap.lock);
            }else if (groups.get(position).isExpanded()) {
                holder.childContainer.setVisibility(View.VISIBLE);
                holder.arrow.setImageResource(R.mipmap.arrow_down);
            } else {
                holder.childContainer.setVisibility(View.GONE);
                holder.arrow.setImageResource(R.mipmap.arrow_up);
            }

            // A new listener per bind captures this row's position for both toggling and the fetch
            // callback.
            holder.arrow.setOnClickListener(new GroupToggleListener(this, position));
        }

        class GroupToggleListener implements View.OnClickListener {
            final GroupAdapter adapter;
            final int position;

            GroupToggleListener(GroupAdapter adapter, int position) {
                this.adapter = adapter;
                this.position = position;
            }

            @Override
            public void onClick(View v) {

                if (groups.get(position).getLockStatus()==1){
                    // 锁定的分组不能展开
                } else{
                if (groups.get(position).isExpanded()) {
                    groups.get(position).setExpanded(false);
                } else {
                     // An empty group loads asynchronously and returns without a refresh, so it
                     // stays collapsed until onResult expands it.
                     if (groups.get(position).getChildren().size() == 0) {
                        Log.v("原生", "重新获取" + groups.get(position).getGroupId());
                        loader.loadChildren(groups.get(position), new GroupFetchCallback(this));
                        return;
                    } else {
                        Log.v("原生", "直接展示");
                        groups.get(position).setExpanded(true);
                    }
                }
                // Rebinding the row applies the new flag, showing or hiding the child container
                // and swapping the arrow.
                this.adapter.notifyItemChanged(position);
             }}

            /**
             * Inner to the toggle listener, so it refers to the same group position that was
             * tapped.
             */
            class GroupFetchCallback implements FetchCallback {
                final GroupToggleListener toggleListener;
                GroupFetchCallback(GroupToggleListener toggleListener) {
                    this.toggleListener = toggleListener;
                }

                @Override
                public void onResult(Object mediaList) {
                    // The cast happens before the try, so a non-String result is not caught here.
                    String result = (String) mediaList;
                    Log.v("原生","Morrview popupview success"+result);
                    try {
                        JSONArray jsonArray = new JSONArray(result);
                        // Children are replaced only after the array parses. If an item fails
                        // later, the group is emptied again so a later tap reloads it, it stays
                        // collapsed, and the error is only logged.
                        groups.get(position).getChildren().clear();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            MoreVideoGroup.MoreVideoItem moreVideoItem=new MoreVideoGroup.MoreVideoItem();
                            // Each array element must be an object with playing, mediaId,
                            // mediaTitle and lockStatus; a missing key throws into the catch.
                            moreVideoItem.setPlaying(jsonArray.getJSONObject(i).getBoolean("playing"));
                            moreVideoItem.setMediaId(jsonArray.getJSONObject(i).getString("mediaId"));
                            moreVideoItem.setMediaTitle(jsonArray.getJSONObject(i).getString("mediaTitle"));
                            moreVideoItem.setLockStatus(jsonArray.getJSONObject(i).getInt("lockStatus"));
                            groups.get(position).getChildren().add(moreVideoItem);
                        }
                        groups.get(position).setExpanded(true);
                        // Only this row is rebound, now expanded with its new children.
                        this.toggleListener.adapter.notifyItemChanged(position);

                    } catch (Exception e) {
                        groups.get(position).getChildren().clear();
                        Log.v("点击扩展报错", String.valueOf(e));
                    }
                }

                @Override
                public void onNotify(String title, String subtitle, Object extra) {
                }

                @Override
                public void onComplete() {
                }
            }
        }

        @Override
        public int getItemCount() {
            return groups.size();
        }


    }

    /**
     * Caches the title, toggle icon and child container of one group row.
     */
    static class GroupHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private ImageView arrow;
        private LinearLayout childContainer;

        public GroupHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tv_title);
            arrow = itemView.findViewById(R.id.tv_controller);
            childContainer = itemView.findViewById(R.id.ll_content);
        }
    }
}
