/*
 * Binds a list of ModelLang entries into RecyclerView rows, each showing a title, an image that
 * Glide loads from the entry's URL, and a check mark for entries whose isCheck is true. Tapping a
 * row hands that entry's keys, title, URL and files values to the listener set through
 * setOnItemClickLang. The adapter keeps no selection of its own, so moving the check mark means
 * the owner changes the models' check flags and notifies the adapter.
 */
package sc.yoahpo.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.inthecheesefactory.thecheeselibrary.widget.AdjustableImageView;

import java.util.List;

import sc.yoahpo.R;
import sc.yoahpo.model.ModelLang;

public class CustomAdapterLeag extends RecyclerView.Adapter<CustomAdapterLeag.ViewHolder> {
    //fr content
    private Context mContext;
    //fr array
    private List<ModelLang> mArrayList;
    //fr interface
    private onItemClick clickListener;

    public CustomAdapterLeag(Context context, List<ModelLang> mArrayList) {
        this.mContext = context;
        this.mArrayList = mArrayList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lang, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.tvLang.setText(mArrayList.get(position).getTitle());
        // Holders are reused, so loading into the same image view replaces the image requested for
        // the row bound there before.
        Glide.with(mContext).load(mArrayList.get(position).getUrl()).into(holder.imgLang);

        // Both branches set the visibility, so a reused holder does not keep the check mark of the
        // row bound before it.
        if (mArrayList.get(position).isCheck()) {
            holder.imgCheckLang.setVisibility(View.VISIBLE);
        } else {
            holder.imgCheckLang.setVisibility(View.GONE);
        }

        holder.lnItemLang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is captured at bind time. clickListener is not null-checked, so
                // setOnItemClickLang must be called before any row can be tapped.
                clickListener.onItemClickLang(mArrayList.get(position).getKeys(), mArrayList.get(position).getTitle(), mArrayList.get(position).getUrl(), mArrayList.get(position).getFiles());
            }
        });
    }

    @Override
    public int getItemCount() {
        return mArrayList.size();
    }


    /*void*/
    public void setOnItemClickLang(onItemClick onItemClickLang) {
        clickListener = onItemClickLang;
    }

    /*class*/
    public class ViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout lnItemLang;
        private TextView tvLang;
        private AdjustableImageView imgLang, imgCheckLang;

        public ViewHolder(View view) {
            super(view);
            lnItemLang = (LinearLayout) view.findViewById(R.id.lnItemLang);
            tvLang = (TextView) view.findViewById(R.id.tvLang);
            imgLang = (AdjustableImageView) view.findViewById(R.id.imgLang);
            imgCheckLang = (AdjustableImageView) view.findViewById(R.id.imgCheckLang);
        }
    }

    /*interface*/
    public interface onItemClick {
        void onItemClickLang(String key, String lang, String url, String files);
    }
}
