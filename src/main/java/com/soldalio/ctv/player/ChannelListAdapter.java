/*
 * Supplies the rows of a channel list from the AppUtils.ChannelInfo list passed to setChannels.
 * The row layout and the display mode (0 main, 1 sort, 2 playback, 3 EPG) are fixed in the
 * constructor. getView inflates a row or reuses one, caches its child views in a ViewHolder stored
 * as the row's tag, then fills in the number, name and programme text for the mode.
 * setSelectedIndex marks one position for highlighting in modes 1 and 3. An optional
 * OnItemViewListener receives each row after the adapter has filled it.
 */
package com.soldalio.ctv.player;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldalio.ctv.mtkst2player.R;

import java.util.ArrayList;

public class ChannelListAdapter extends BaseAdapter {
    /**
     * Called at the end of every getView with the finished row and its position, so a caller can
     * restyle rows after the adapter has bound them.
     */
    public interface OnItemViewListener {
        public void onItemView(View view, int position);
    }

    private LayoutInflater inflater;
    private ArrayList<AppUtils.ChannelInfo> channels = null;
    /**
     * Picks which branch of getView binds a row; with any other value no branch runs and the row
     * keeps whatever the inflated or recycled view already showed.
     */
    private int wherePage;//CLA_MAIN(0), CLA_SORT(1), CLA_PLAYBACK(2), CLA_EPG_EX(3)
    private Context context;
    private String noDataText = null;
    private int layoutRes;
    /**
     * -1 matches no position, so no row is highlighted until setSelectedIndex is called.
     */
    private int selectedIndex = -1;
    private OnItemViewListener itemListener = null;

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        android.util.Log.i("ChannelListAdapter", "setSelectItem --- " + selectedIndex);
        // Every shown row rebinds, so the highlight moves to the new index; the list keeps its
        // position.
        notifyDataSetChanged();
    }

    public void setItemListener(OnItemViewListener listener) {
        itemListener = listener;
    }

    public ChannelListAdapter(Context context, int res, int where) {
        wherePage = where;
        android.util.Log.i("ChannelListAdapter", "mWherePage: " + wherePage + " (CLA_MAIN = 0, CLA_SORT = 1, CLA_PLAYBACK = 2, CLA_EPG_EX = 3)");
        this.context = context;
        layoutRes = res;
        inflater = LayoutInflater.from(context);
        // Read once here and shown in place of the time range for any channel whose programName is
        // empty.
        noDataText = AppUtils.getString(context, R.string.str_no_program_data);
    }

    /**
     * Only the reference is stored and no refresh is triggered, so the caller must call
     * notifyDataSetChanged (or setSelectedIndex) before the list shows the new channels.
     */
    public void setChannels(ArrayList<AppUtils.ChannelInfo> channels) {
        this.channels = channels;
    }

    @Override
	public int getCount() {
        // A list that was never set counts as empty, so the list shows no rows before setChannels
        // is called.
        return channels == null ? 0 : channels.size();
    }

    @Override
	public Object getItem(int position) {
        // Returns null for an unset or empty list or a negative position.
        return channels != null && channels.size() != 0 && position >= 0 ? channels
                .get(position) : null;
    }

    @Override
	public long getItemId(int position) {
        // The id is the position itself, so ids change whenever channels are inserted or removed
        // ahead of a row.
        return position;
    }

    @Override
	public View getView(int position, View aView, ViewGroup parent) {
        View v = aView;
        ViewHolder holder = null;

        // For a new row, each child is looked up once; a layout without one of these ids leaves
        // that holder field null, which is why every field is checked before use below.
        if (v == null) {
            v = inflater.inflate(layoutRes, null);
            holder = new ViewHolder();
            holder.indexText = (TextView)v.findViewById(R.id.title_index);
            holder.titleText = (TextView)v.findViewById(R.id.title);
            holder.infoText = (TextView)v.findViewById(R.id.channel_info);
            holder.sortButton = (ImageView)v.findViewById(R.id.sort_ctrl_btn);
            v.setTag(holder);
        } else {
            holder = (ViewHolder)v.getTag();
        }

        if (holder != null) {
        if (wherePage == 0) {// CLA_MAIN
            AppUtils.ChannelInfo info = channels.get(position);
            if (holder.indexText != null) {//text View:index
				// With LCN display on, a channel whose lcn is "0" or "00.00" hides its number, and
				// lcn "12" shows "12."; otherwise the number is position + 1, so position 0 shows
				// "1.".
				if (CiplContainer.useLcnToDisplay()) {
					if (!info.lcn.equalsIgnoreCase("0")
							&& !info.lcn.equalsIgnoreCase("00.00")) {
						holder.indexText.setText(info.lcn + ".");
						holder.indexText.setVisibility(View.VISIBLE);
					} else {
						holder.indexText.setVisibility(View.GONE);
					}
				} else {
					holder.indexText.setText((position + 1) + ".");
				}
            }

            if(holder.titleText != null) {
               holder.titleText.setText(info.name);
            }

            if (holder.infoText != null) {
                // With startTime 20:00, endTime 21:00 and programName News, the row reads "20:00 -
                // 21:00  News".
                if (info.programName.equals("")) {
                    holder.infoText.setText(noDataText);
                } else {
                    String str = info.startTime + " - " + info.endTime + "  " + info.programName;
                    holder.infoText.setText(str);
                }
            }
        }

        // Sort mode binds the same text as main mode and also sets the background; both branches
        // set it, so a recycled row never keeps the highlight of the position it showed before.
        if (wherePage == 1) {// CLA_SORT
            AppUtils.ChannelInfo info = channels.get(position);
            if (holder.indexText != null) {
				if (CiplContainer.useLcnToDisplay()) {
					if (!info.lcn.equalsIgnoreCase("0")
							&& !info.lcn.equalsIgnoreCase("00.00")) {
						holder.indexText.setText(info.lcn + ".");
						holder.indexText.setVisibility(View.VISIBLE);
					} else {
						holder.indexText.setVisibility(View.GONE);
					}
				} else {
					holder.indexText.setText((position + 1) + ".");
				}
            }

            if(holder.titleText != null) {
                holder.titleText.setText(info.name);
            }

            if (holder.infoText != null) {
                if (info.programName.equals("")) {
                    holder.infoText.setText(noDataText);
                } else {
                    String str = info.startTime + " - " + info.endTime + "  " + info.programName;
                    holder.infoText.setText(str);
                }
            }
            
            if(position == selectedIndex){
                v.setBackgroundResource(R.drawable.bg_ctrl_setup_s);
            }else {
                v.setBackgroundResource(R.drawable.bg_ctrl_list_item_n);
            }
        }

        // Playback mode binds like main mode but sets smaller text sizes on every bind: 15 for the
        // number and name, 12 for the info line.
        if (wherePage == 2) {// CLA_PLAYBACK
            AppUtils.ChannelInfo info = channels.get(position);
            if (holder.indexText != null) {
				if (CiplContainer.useLcnToDisplay()) {
					if (!info.lcn.equalsIgnoreCase("0")
							&& !info.lcn.equalsIgnoreCase("00.00")) {
						holder.indexText.setText(info.lcn + ".");
						holder.indexText.setVisibility(View.VISIBLE);
					} else {
						holder.indexText.setVisibility(View.GONE);
					}
				} else {
					holder.indexText.setText((position + 1) + ".");
				}
                holder.indexText.setTextSize(15);
            }
            
            if(holder.titleText != null)
            {
                holder.titleText.setText(info.name);
                holder.titleText.setTextSize(15);
            }
            
            if (holder.infoText != null) {
                holder.infoText.setTextSize(12);
                if (info.programName.equals("")) {
                    holder.infoText.setText(noDataText);
                } else {
                    String str = info.startTime + " - " + info.endTime + "  " + info.programName;
                    holder.infoText.setText(str);
                }
            }
        }
        
        // EPG mode shows only the number and name, hides the info line, and marks the selected row
        // through the title view's selected state rather than through the background.
        if(wherePage == 3){// CLA_EPG_EX
            AppUtils.ChannelInfo info = channels.get(position);
            if (holder.indexText != null) {
				if (CiplContainer.useLcnToDisplay()) {
					if (!info.lcn.equalsIgnoreCase("0")
							&& !info.lcn.equalsIgnoreCase("00.00")) {
						holder.indexText.setText(info.lcn + ".");
						holder.indexText.setVisibility(View.VISIBLE);
					} else {
						holder.indexText.setVisibility(View.GONE);
					}
				} else {
					holder.indexText.setText((position + 1) + ".");
				}
            }
             
            if(selectedIndex == position){
                // Looks up the title by id on each bind; it is the same id that holder.titleText
                // caches.
                v.findViewById(R.id.title).setSelected(true);	
            }else {
                v.findViewById(R.id.title).setSelected(false);
            }

            if(holder.titleText != null)
            {
                holder.titleText.setText(info.name);
            }
            if(holder.infoText != null){    
                holder.infoText.setVisibility(View.GONE);
            }
        }
        }
        // Runs in every mode after binding, so anything the listener changes on the row overrides
        // what the adapter set.
        if(itemListener != null) {      
            itemListener.onItemView(v, position);
        }      
        return v;
    }


    /**
     * Child views of one row, looked up once at inflation and stored as the row's tag for reuse.
     */
    class ViewHolder {
        TextView indexText = null;
        TextView titleText = null;
        TextView infoText = null;
        ImageView sortButton = null;
    }
}
