/*
 * Shows payment history in a RecyclerView with three row kinds chosen by each item's content type:
 * 1 is a payment row, 2 is a message row whose text is the item's name, and 3 is a loading row
 * with nothing to bind. Binding the last row asks the load-more listener for more data once,
 * guarded by isLoading. The owner then calls notifyDataChanged, which refreshes the list and
 * re-arms the guard, or turns paging off with setMoreDataAvailable(false). Payment rows also
 * report taps on their phone-book icon through onItemClick.
 */
package sc.yoahpo.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.inthecheesefactory.thecheeselibrary.widget.AdjustableImageView;

import java.util.List;

import sc.yoahpo.R;
import sc.yoahpo.model.ModelHisPay;

public class CustomAdapterHisPay extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    //fr content
    private Context mContext;

    //fr interface+
    private onItemClick clickListener;
    private onLoadMoreListener loadMoreListener;

    //fr list
    private List<ModelHisPay> mDataSet;

    //fr load more
    boolean isLoading = false;
    /**
     * Set to false by the owner through setMoreDataAvailable, which stops every later load-more
     * request.
     */
    boolean isMoreDataAvailable = true;

    public CustomAdapterHisPay(Context mContext, List<ModelHisPay> mDataSet) {
        this.mContext = mContext;
        this.mDataSet = mDataSet;
    }

    @Override
    public int getItemViewType(int position) {
        // getContentType must return 1, 2 or 3, because onCreateViewHolder handles only those
        // values and returns null for any other.
        return mDataSet.get(position).getContentType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case 1:
                View view = inflater.inflate(R.layout.item_history_pay, parent, false);
                viewHolder = new ContentTypeHisPay(view);
                break;
            case 2:
                View viewN = inflater.inflate(R.layout.item_history_no, parent, false);
                viewHolder = new ContentTypeNo(viewN);
                break;
            case 3:
                View progressLoading = inflater.inflate(R.layout.item_loading_mini, parent, false);
                viewHolder = new ContentTypeLoading(progressLoading);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Example: with 20 items, binding position 19 calls onLoadMore when more data is
        // available, no load is running and a listener is set; binding positions 0 to 18 never
        // does.
        if (position >= getItemCount() - 1 && isMoreDataAvailable && !isLoading && loadMoreListener != null) {
            isLoading = true;
            loadMoreListener.onLoadMore();
        }

        final ModelHisPay item = mDataSet.get(position);
        switch (holder.getItemViewType()) {
            case 1:
                ContentTypeHisPay contentTypeHisPay = (ContentTypeHisPay) holder;

                // Even positions get the first background color and odd ones the second, which
                // stripes the list; both branches set a color because a reused holder may come
                // from a row of the other parity.
                if (position % 2 == 0) {
                    contentTypeHisPay.lnItemCountry.setBackgroundColor(mContext.getResources().getColor(R.color.color_item_his_pay_i));
                } else {
                    contentTypeHisPay.lnItemCountry.setBackgroundColor(mContext.getResources().getColor(R.color.color_item_his_pay_ii));
                }

                contentTypeHisPay.tvDateItemHis.setText(item.getDate());
                contentTypeHisPay.tvTimeItemHis.setText(item.getTime());
                contentTypeHisPay.tvTxtToFromItemHis.setText(item.getTxtToFrom());
                contentTypeHisPay.tvPhoneItemHis.setText(item.getPhone());
                contentTypeHisPay.tvCoinItemHis.setText(item.getCoin());
                contentTypeHisPay.tvNameToFromItemHis.setText(item.getName());

                // The text color is reset before the status check, because a reused holder may
                // still carry the status color of an earlier row.
                contentTypeHisPay.tvYodItemHis.setTextColor(mContext.getResources().getColor(R.color.colorTxtBlack));
                // Status 1 shows the amount with a leading plus in the first amount color, and
                // status 2 shows it as given in the second color; when hideMoney is set, either
                // status shows four asterisks in black.
                if (item.getStatus() == 1) {
                    if (!item.isHideMoney()) {
                        contentTypeHisPay.tvYodItemHis.setText("+" + item.getYod());
                        contentTypeHisPay.tvYodItemHis.setTextColor(mContext.getResources().getColor(R.color.color_item_his_pay_yod_i));
                    } else {
                        contentTypeHisPay.tvYodItemHis.setText("****");
                    }

                } else if (item.getStatus() == 2) {
                    if (!item.isHideMoney()) {
                        contentTypeHisPay.tvYodItemHis.setText(item.getYod());
                        contentTypeHisPay.tvYodItemHis.setTextColor(mContext.getResources().getColor(R.color.color_item_his_pay_yod_ii));
                    } else {
                        contentTypeHisPay.tvYodItemHis.setText("****");
                    }
                }

                // An item with a name gets the edit icon and one with an empty name gets the add
                // icon; getName must not return null here.
                if (item.getName().length() > 0) {
                    contentTypeHisPay.imgPhoBook.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_phobook_edit));
                } else {
                    contentTypeHisPay.imgPhoBook.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_phobook_add));
                }

                //click
                contentTypeHisPay.imgPhoBook.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sends the bound position together with the item's name, id and phone;
                        // clickListener must be set before any icon is tapped.
                        clickListener.onItemClickPhoBook(position, item.getName(), item.getId(), item.getPhone());
                    }
                });
                break;
            case 2:
                ContentTypeNo contentTypeNo = (ContentTypeNo) holder;
                // For content type 2, the name field holds the message shown in place of history
                // rows.
                contentTypeNo.tvNoHistory.setText(item.getName());
                break;
            case 3:
                break;
        }
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    public void setMoreDataAvailable(boolean moreDataAvailable) {
        isMoreDataAvailable = moreDataAvailable;
    }

    public void notifyDataChanged() {
        // Must be called after every load-more result, even an empty one, because only this method
        // resets isLoading and allows the next request.
        notifyDataSetChanged();
        isLoading = false;
    }

    /* VIEW HOLDER */
    static class ContentTypeHisPay extends RecyclerView.ViewHolder {
        private LinearLayout lnItemCountry;
        private TextView tvDateItemHis;
        private TextView tvTimeItemHis;
        private TextView tvTxtToFromItemHis;
        private TextView tvPhoneItemHis;
        private TextView tvCoinItemHis;
        private TextView tvYodItemHis;
        private TextView tvNameToFromItemHis;
        private AdjustableImageView imgPhoBook;

        public ContentTypeHisPay(View view) {
            super(view);
            lnItemCountry = (LinearLayout) view.findViewById(R.id.lnItemCountry);
            tvDateItemHis = (TextView) view.findViewById(R.id.tvDateItemHis);
            tvTimeItemHis = (TextView) view.findViewById(R.id.tvTimeItemHis);
            tvTxtToFromItemHis = (TextView) view.findViewById(R.id.tvTxtToFromItemHis);
            tvPhoneItemHis = (TextView) view.findViewById(R.id.tvPhoneItemHis);
            tvCoinItemHis = (TextView) view.findViewById(R.id.tvCoinItemHis);
            tvYodItemHis = (TextView) view.findViewById(R.id.tvYodItemHis);
            tvNameToFromItemHis = (TextView) view.findViewById(R.id.tvNameToFromItemHis);
            imgPhoBook = (AdjustableImageView) view.findViewById(R.id.imgPhoBook);
        }
    }

    static class ContentTypeNo extends RecyclerView.ViewHolder {
        private TextView tvNoHistory;

        public ContentTypeNo(View view) {
            super(view);
            tvNoHistory = (TextView) view.findViewById(R.id.tvNoHistory);
        }
    }

    static class ContentTypeLoading extends RecyclerView.ViewHolder {
        public ContentTypeLoading(View view) {
            super(view);
        }
    }


    /*VOID*/
    public void setOnItemClick(onItemClick onItemClickPhoBook) {
        clickListener = onItemClickPhoBook;
    }

    public interface onItemClick {
        void onItemClickPhoBook(int pos, String name, String id, String phone);
    }

    public void setLoadMoreListener(onLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    /*interface*/
    public interface onLoadMoreListener {
        void onLoadMore();
    }
}
