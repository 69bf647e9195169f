/*
 * Binds a list of ModelCountry items into RecyclerView rows, each showing the item's name and an
 * image that Glide loads from its pic value. A tap on a row passes that item's id, name and pic to
 * the listener registered through setOnItemClickCountry. The list is kept by reference, so the
 * owner's later changes to it appear after the owner notifies the adapter.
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
import sc.yoahpo.model.ModelCountry;

public class CustomAdapterCountry extends RecyclerView.Adapter<CustomAdapterCountry.ViewHolder> {
    //fr content
    private Context mContext;
    //fr array
    private List<ModelCountry> mArrayList;
    //fr interface
    private onItemClick clickListener;

    public CustomAdapterCountry(Context context, List<ModelCountry> mArrayList) {
        this.mContext = context;
        this.mArrayList = mArrayList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_country, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.tvCountry.setText(mArrayList.get(position).getName());
        // Holders are reused, so loading into the same image view replaces whatever image was
        // requested for the row bound there before.
        Glide.with(mContext).load(mArrayList.get(position).getPic()).into(holder.imgCountry);

        // clickListener is not null-checked, so setOnItemClickCountry must be called before rows
        // can be tapped; the position used is the one captured at bind time.
        holder.lnItemCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onItemClickCountry(mArrayList.get(position).getId(), mArrayList.get(position).getName(), mArrayList.get(position).getPic());
            }
        });
    }

    @Override
    public int getItemCount() {
        return mArrayList.size();
    }


    /*void*/
    public void setOnItemClickCountry(onItemClick onItemClickCountry) {
        clickListener = onItemClickCountry;
    }

    /*class*/
    public class ViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout lnItemCountry;
        private TextView tvCountry;
        private AdjustableImageView imgCountry;

        public ViewHolder(View view) {
            super(view);
            lnItemCountry = (LinearLayout) view.findViewById(R.id.lnItemCountry);
            tvCountry = (TextView) view.findViewById(R.id.tvCountry);
            imgCountry = (AdjustableImageView) view.findViewById(R.id.imgCountry);
        }
    }

    /*interface*/
    public interface onItemClick {
        void onItemClickCountry(String id, String name, String pic);
    }
}
