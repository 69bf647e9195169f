package sc.yoahpo.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import sc.yoahpo.R;
import sc.yoahpo.model.ModelPhoBook;

/**
 * Shows two kinds of rows chosen by each item's content type. Type 1 shows a name and QR code and
 * reports clicks; type 2 shows only a name.
 */
public class CustomAdapterPhBo extends
        RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The list is kept as passed, so the count and binding reflect its current contents.
     */
    private List<ModelPhoBook> mArrayList;
    private Context mContext;

    public CustomAdapterPhBo(Context mContext, List<ModelPhoBook> mArrayList) {
        this.mContext = mContext;
        this.mArrayList = mArrayList;
    }

    /**
     * Returns the view type of the item at position for the purposes of view recycling.
     * <p/>
     * <p>The default implementation of this method returns 0, making the assumption of
     * a single view type for the adapter. Unlike ListView adapters, types need not
     * be contiguous. Consider using id resources to uniquely identify item view types.
     *
     * @param position position to query
     * @return integer value identifying the type of the view needed to represent the item at
     * <code>position</code>. Type codes need not be contiguous.
     */
    @Override
    public int getItemViewType(int position) {
        // The content type is used directly as the view type, so items must carry 1 or 2 to match
        // the cases in onCreateViewHolder and onBindViewHolder.
        return mArrayList.get(position).getContentType();
    }

    /**
     * Called when RecyclerView needs a new {@link RecyclerView.ViewHolder} of the given type to represent
     * an item.
     * <p/>
     * <p>This new ViewHolder should be constructed with a new View that can represent the items
     * of the given type. You can either create a new View manually or inflate it from an XML
     * layout file.</p>
     * <p/>
     * <p>The new ViewHolder will be used to display items of the adapter using
     * {@link #onBindViewHolder(RecyclerView.ViewHolder, int)}. Since it will be re-used to display different
     * items in the data set, it is a good idea to cache references to sub views of
     * the View to avoid unnecessary {@link View#findViewById(int)} calls.</p>
     *
     * @param parent   The ViewGroup into which the new View will be added after it is bound to
     *                 an adapter position.
     * @param viewType The view type of the new View.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;

        switch (viewType) {
            case 1:
                view = inflater.inflate(R.layout.item_pho_book, parent, false);
                return new ContentTypeBody(view);
            case 2:
                view = inflater.inflate(R.layout.item_pho_book_no, parent, false);
                return new ContentTypeNo(view);
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final ModelPhoBook modelPhoBook = mArrayList.get(position);

        // The holder's type equals the item's type here, because RecyclerView creates or reuses
        // holders by the value getItemViewType returned for this position.
        switch (holder.getItemViewType()) {

            case 1:
                final ContentTypeBody vBody = (ContentTypeBody) holder;
                vBody.tvNamePhoBook.setText(modelPhoBook.getName());
                vBody.tvQRCodePhoBook.setText(modelPhoBook.getQrcode());

                // Rows alternate colors by adapter position across all items, type 2 rows
                // included. For example, positions 0 and 2 share the first color, and 1 and 3
                // share the second.
                if (position % 2 == 0) {
                    vBody.lnItemPhoBook.setBackgroundColor(mContext.getResources().getColor(R.color.color_item_his_pay_i));
                } else {
                    vBody.lnItemPhoBook.setBackgroundColor(mContext.getResources().getColor(R.color.color_item_his_pay_ii));
                }

                // The listener is set again on each bind so a recycled row reports the item it now
                // shows. clickListener is read only at click time.
                vBody.lnItemPhoBook.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickListener.onItemClickPhoBook(modelPhoBook.getId(), modelPhoBook.getName(), modelPhoBook.getQrcode());
                    }
                });
                break;
            case 2:
                final ContentTypeNo vNo = (ContentTypeNo) holder;
                vNo.tvNoNamePhoneBook.setText(modelPhoBook.getName());
                break;
            default:
                break;
        }
    }

    /**
     * Returns the total number of items in the data set held by the adapter.
     *
     * @return The total number of items in this adapter.
     */
    @Override
    public int getItemCount() {
        return mArrayList.size();
    }

    /*
    * Function interface OnClick Item
    * */
    private onItemClick clickListener;

    public void setOnItemClickPhoBook(onItemClick clickListener) {
        this.clickListener = clickListener;
    }

    public interface onItemClick {
        void onItemClickPhoBook(String id, String name, String qrcode);
    }

    static class ContentTypeBody extends RecyclerView.ViewHolder {
        private LinearLayout lnItemPhoBook;
        private TextView tvNamePhoBook;
        private TextView tvQRCodePhoBook;

        public ContentTypeBody(View itemView) {

            super(itemView);

            lnItemPhoBook = (LinearLayout) itemView.findViewById(R.id.lnItemPhoBook);
            tvNamePhoBook = (TextView) itemView.findViewById(R.id.tvNamePhoBook);
            tvQRCodePhoBook = (TextView) itemView.findViewById(R.id.tvQRCodePhoBook);
        }
    }

    static class ContentTypeNo extends RecyclerView.ViewHolder {

        private TextView tvNoNamePhoneBook;

        public ContentTypeNo(View itemView) {

            super(itemView);
            tvNoNamePhoneBook = (TextView) itemView.findViewById(R.id.tvNoNamePhoneBook);
        }
    }
}
