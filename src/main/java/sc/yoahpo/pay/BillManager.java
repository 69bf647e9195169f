/*
 * Renders a payment bill or a QR-code card off screen and saves it as a PNG. Each path inflates a
 * layout, fills its views, measures and lays it out by hand, and copies the view's drawing cache
 * onto a new ARGB_8888 bitmap. onCreateBill and onCreateQRCode pass that bitmap to storeImage;
 * getBill returns it instead. storeImage writes into Utils.PATH_LIST under external storage, then
 * calls addFileBill, which broadcasts a media-scan intent for the new file. The methods keep no
 * fields, so each call builds its own view and bitmap.
 */
package sc.yoahpo.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.inthecheesefactory.thecheeselibrary.widget.AdjustableImageView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import sc.yoahpo.R;
import sc.yoahpo.Utils.Utils;

public class BillManager {
	/**
	 * Builds a square bill image whose side is the size_wh_bill integer resource, then hands it to
	 * saveBill. codeFrom and codeTo need at least four characters each, because saveBill keeps
	 * only their last four.
	 */
	public void onCreateBill(Activity mActive, String codeFrom, String codeTo,
			String money, String currency, String timePay,
			String titleSuccess, String titleYod, int icoSuccess) {
		// The integer goes straight into makeMeasureSpec, so it is a pixel count used for both
		// width and height.
		int size = mActive.getResources().getInteger(R.integer.size_wh_bill);
		List<Bitmap> mListBitmap = new ArrayList<Bitmap>();

		LayoutInflater inflater = mActive.getLayoutInflater();
		// The view is inflated with a null parent and never attached to a window. It draws nothing
		// until it is measured and laid out by hand further down.
		final View mView = inflater.inflate(R.layout.layout_bill_ii, null);

		final AdjustableImageView imgLogoBill = (AdjustableImageView) mView
				.findViewById(R.id.imgLogoBill);
		final TextView tvBillCodePayFrom = (TextView) mView
				.findViewById(R.id.tvBillCodePayFrom);
		final TextView tvBillCodePayTo = (TextView) mView
				.findViewById(R.id.tvBillCodePayTo);
		final TextView tvBillYod = (TextView) mView.findViewById(R.id.tvBillYod);
		final TextView tvBillCurr = (TextView) mView
				.findViewById(R.id.tvBillCurr);
		final TextView tvTimePay = (TextView) mView
				.findViewById(R.id.tvTimePay);
		final TextView tvTitleYod = (TextView) mView
				.findViewById(R.id.tvTitleYod);
		final TextView tvTitleSuccess = (TextView) mView
				.findViewById(R.id.tvTitleSuccess);
		final AdjustableImageView imgLogoCur = (AdjustableImageView) mView
				.findViewById(R.id.imgLogoCur);

		final LinearLayout lnImgCurr = (LinearLayout) mView
				.findViewById(R.id.lnImgCurr);
		final LinearLayout lnImgSuccess = (LinearLayout) mView
				.findViewById(R.id.lnImgSuccess);
		final LinearLayout lnImgFromTo = (LinearLayout) mView
				.findViewById(R.id.lnImgFromTo);
		final RelativeLayout rlAreaBill = (RelativeLayout) mView.findViewById(R.id.rlAreaBill);
		rlAreaBill.setBackgroundResource(R.color.color_bill);

		tvBillCodePayFrom.setText(codeFrom);
		tvBillCodePayTo.setText(codeTo);
		tvBillYod.setText(money);
		// A null currency throws here, before the logo choice below.
		tvBillCurr.setText(currency.toUpperCase());
		tvTimePay.setText(timePay);
		tvTitleSuccess.setText(titleSuccess);
		tvTitleYod.setText(titleYod);
		imgLogoBill.setImageResource(icoSuccess);

		// currency is trimmed and lower-cased before each compare, so " THB " and "thb" match the
		// same constant. A value matching none of the four leaves imgLogoCur with whatever image
		// the layout gives it.
		if (currency.trim().toLowerCase().equals(Utils.CUR_COUPON)) {
			imgLogoCur.setImageResource(R.drawable.ic_coupon);
		} else if (currency.trim().toLowerCase()
				.equals(Utils.CUR_THB)) {
			imgLogoCur.setImageResource(R.drawable.ic_money_t);
		} else if (currency.trim().toLowerCase()
				.equals(Utils.CUR_CNY)) {
			imgLogoCur.setImageResource(R.drawable.ic_money_c);
		} else if (currency.trim().toLowerCase()
				.equals(Utils.CUR_USA)) {
			imgLogoCur.setImageResource(R.drawable.ic_money_u);
		}

		// Both specs are EXACTLY size, so the standard layouts measure the view as size by size.
		// For example, 600 gives a 600x600 view and bitmap.
		mView.measure(MeasureSpec.makeMeasureSpec(size,
				MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(size,
				MeasureSpec.EXACTLY));
		int width = mView.getMeasuredWidth();
		int height = mView.getMeasuredHeight();
		// layout must follow measure. Without it the children keep zero bounds and the drawing
		// cache comes out blank.
		mView.layout(0, 0, width, height);
		mView.setDrawingCacheEnabled(true);
		mView.buildDrawingCache();
		// getDrawingCache returns the bitmap built just above. It is copied onto mBitmapBill and
		// then recycled in the loop.
		mListBitmap.add(mView.getDrawingCache());

		int mHgTotal = 0;
		// mHgTotal is 0, so the bitmap height is the one measured height.
		Bitmap mBitmapBill = Bitmap.createBitmap(size, mHgTotal
				+ mView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(mBitmapBill);
		Paint paint = new Paint();
		int itop = 0;
		// Stacks every list bitmap below the one before it, with itop growing by each height. With
		// the single entry here, the bitmap is drawn at top 0 and itop ends equal to its height.
		for (int i = 0; i < mListBitmap.size(); i++) {
			Bitmap bmp = mListBitmap.get(i);
			canvas.drawBitmap(bmp, 0, itop, paint);
			itop += bmp.getHeight();
			bmp.recycle();
		}
		// The composed bill is saved to the phone, as onCreateQRCode saves its picture.
		saveBill(mActive, codeFrom, codeTo, mBitmapBill);

	}

	/**
	 * Runs the same rendering steps as onCreateBill but returns the bitmap without saving it. If
	 * any step throws, for example on a null currency, the exception is caught and null is
	 * returned, so callers must handle null.
	 */
	public Bitmap getBill(Activity mActive, String codeFrom, String codeTo,
			String money, String currency, String timePay,
			String titleSuccess, String titleYod, int icoSuccess) {
		Bitmap mBitmapAll = null;
		try {
			int size = mActive.getResources().getInteger(R.integer.size_wh_bill);
			List<Bitmap> mListBitmap = new ArrayList<Bitmap>();

			LayoutInflater inflater = mActive.getLayoutInflater();
			final View mView = inflater.inflate(R.layout.layout_bill_ii, null);

			final AdjustableImageView imgLogoBill = (AdjustableImageView) mView
					.findViewById(R.id.imgLogoBill);
			final TextView tvBillCodePayFrom = (TextView) mView
					.findViewById(R.id.tvBillCodePayFrom);
			final TextView tvBillCodePayTo = (TextView) mView
					.findViewById(R.id.tvBillCodePayTo);
			final TextView tvBillYod = (TextView) mView.findViewById(R.id.tvBillYod);
			final TextView tvBillCurr = (TextView) mView
					.findViewById(R.id.tvBillCurr);
			final TextView tvTimePay = (TextView) mView
					.findViewById(R.id.tvTimePay);
			final TextView tvTitleYod = (TextView) mView
					.findViewById(R.id.tvTitleYod);
			final TextView tvTitleSuccess = (TextView) mView
					.findViewById(R.id.tvTitleSuccess);
			final AdjustableImageView imgLogoCur = (AdjustableImageView) mView
					.findViewById(R.id.imgLogoCur);

			final LinearLayout lnImgCurr = (LinearLayout) mView
					.findViewById(R.id.lnImgCurr);
			final LinearLayout lnImgSuccess = (LinearLayout) mView
					.findViewById(R.id.lnImgSuccess);
			final LinearLayout lnImgFromTo = (LinearLayout) mView
					.findViewById(R.id.lnImgFromTo);
			final RelativeLayout rlAreaBill = (RelativeLayout) mView.findViewById(R.id.rlAreaBill);
			rlAreaBill.setBackgroundResource(R.color.color_bill);

			tvBillCodePayFrom.setText(codeFrom);
			tvBillCodePayTo.setText(codeTo);
			tvBillYod.setText(money);
			tvBillCurr.setText(currency.toUpperCase());
			tvTimePay.setText(timePay);
			tvTitleSuccess.setText(titleSuccess);
			tvTitleYod.setText(titleYod);
			imgLogoBill.setImageResource(icoSuccess);

			if (currency.trim().toLowerCase()
					.equals(Utils.CUR_COUPON)) {
				imgLogoCur.setImageResource(R.drawable.ic_coupon);
			} else if (currency.trim().toLowerCase()
					.equals(Utils.CUR_THB)) {
				imgLogoCur.setImageResource(R.drawable.ic_money_t);
			} else if (currency.trim().toLowerCase()
					.equals(Utils.CUR_CNY)) {
				imgLogoCur.setImageResource(R.drawable.ic_money_c);
			} else if (currency.trim().toLowerCase()
					.equals(Utils.CUR_USA)) {
				imgLogoCur.setImageResource(R.drawable.ic_money_u);
			}

			mView.measure(MeasureSpec.makeMeasureSpec(size,
					MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(size,
					MeasureSpec.EXACTLY));
			int width = mView.getMeasuredWidth();
			int height = mView.getMeasuredHeight();
			mView.layout(0, 0, width, height);
			mView.setDrawingCacheEnabled(true);
			mView.buildDrawingCache();
			mListBitmap.add(mView.getDrawingCache());

			int mHgTotal = 0;
			Bitmap mBitmapBill = Bitmap.createBitmap(size, mHgTotal
					+ mView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(mBitmapBill);
			Paint paint = new Paint();
			int itop = 0;
			for (int i = 0; i < mListBitmap.size(); i++) {
				Bitmap bmp = mListBitmap.get(i);
				canvas.drawBitmap(bmp, 0, itop, paint);
				itop += bmp.getHeight();
				bmp.recycle();
			}
			// Assigned only after drawing finishes, so a partly drawn bitmap is never returned.
			mBitmapAll = mBitmapBill;

		} catch (Exception e) {
		}

		return mBitmapAll;
	}

	/**
	 * Names the file from the current time in milliseconds, "F", the last four characters of
	 * codeFrom, "T" and the last four of codeTo, all upper-cased. For example, time 5000, codeFrom
	 * "ab12cd" and codeTo "x9y8z" give "5000F12CDT9Y8Z", which storeImage turns into
	 * "5000F12CDT9Y8Z.png".
	 */
	public void saveBill(Activity mActive, String codeFrom, String codeTo,
			Bitmap mBitmap) {
		Timestamp stamp = new Timestamp(System.currentTimeMillis());
		// A string shorter than four characters gives a negative start index, and substring throws
		// StringIndexOutOfBoundsException.
		codeFrom = codeFrom.substring(codeFrom.length() - 4);
		codeTo = codeTo.substring(codeTo.length() - 4);

		String mFileName = stamp.getTime() + "F" + codeFrom.toUpperCase() + "T"
				+ codeTo.toUpperCase();
		storeImage(mBitmap, mFileName, mActive);
	}

	/**
	 * Renders the QR bitmap under its number. Width comes from size_width_qrcode and height from
	 * the content, and the result is saved as "QR" plus the upper-cased number. For example,
	 * "ab12" becomes QRAB12.png.
	 */
	public void onCreateQRCode(Activity mActive, String number, Bitmap mBitmap) {
		int size = mActive.getResources().getInteger(
				R.integer.size_width_qrcode);
		List<Bitmap> mListBitmap = new ArrayList<Bitmap>();

		LayoutInflater inflater = mActive.getLayoutInflater();
		final View mView = inflater.inflate(R.layout.layout_qrcode, null);
		final TextView tvTitlePhotoQRCode = (TextView) mView
				.findViewById(R.id.tvTitlePhotoQRCode);
		final AdjustableImageView imgPhotoQRCode = (AdjustableImageView) mView
				.findViewById(R.id.imgPhotoQRCode);
		final LinearLayout lnImgPhoto = (LinearLayout) mView
				.findViewById(R.id.lnImgPhoto);

		float mFloatSizeText = getSizeText(mActive);

		// getDimension already returns density-scaled pixels. Using COMPLEX_UNIT_PX keeps the size
		// from being scaled a second time.
		tvTitlePhotoQRCode.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				mFloatSizeText);

		ViewGroup.LayoutParams params = lnImgPhoto.getLayoutParams();
		// The photo area is fixed at 512 by 512 raw pixels, whatever the screen density.
		params.height = 512;
		params.width = 512;
		lnImgPhoto.setLayoutParams(params);
		imgPhotoQRCode.setImageBitmap(mBitmap);
		tvTitlePhotoQRCode.setText(number);

		// An UNSPECIFIED height lets the view take its natural height. That height then sets the
		// height of mBitmapPhoto.
		mView.measure(
				MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mView.layout(0, 0, mView.getMeasuredWidth(), mView.getMeasuredHeight());
		mView.setDrawingCacheEnabled(true);
		mView.buildDrawingCache();
		mListBitmap.add(mView.getDrawingCache());
		int mHgTotal = 0;
		Bitmap mBitmapPhoto = Bitmap.createBitmap(size, mHgTotal
				+ mView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(mBitmapPhoto);
		Paint paint = new Paint();
		int itop = 0;
		for (int i = 0; i < mListBitmap.size(); i++) {
			Bitmap bmp = mListBitmap.get(i);
			canvas.drawBitmap(bmp, 0, itop, paint);

			itop += bmp.getHeight();
			bmp.recycle();
		}
		storeImage(mBitmapPhoto, "QR" + number.toUpperCase(), mActive);

	}

	/**
	 * Writes mBitmap as fileName plus ".png" into Utils.PATH_LIST under external storage, creating
	 * the folder first if needed. A file with the same name is overwritten, since FileOutputStream
	 * truncates. Returns false on FileNotFoundException or IOException. Returns true once the file
	 * is written and addFileBill has run.
	 */
	public boolean storeImage(Bitmap mBitmap, String fileName, Context mContext) {
		fileName = fileName + ".png";
		File dir = new File(Environment.getExternalStorageDirectory(),
				Utils.PATH_LIST);

		if (!dir.exists()) {
			dir.mkdirs();
		}

		try {
			String filePath = dir.toString() + File.separator + fileName;
			FileOutputStream fOut = new FileOutputStream(filePath);

			BufferedOutputStream bos = new BufferedOutputStream(fOut);
			try {
				// PNG is lossless, so the quality value 100 has no effect on the output.
				mBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
				bos.flush();
			} finally {
				// Closing in finally releases the file even when compress or flush throws. That
				// IOException still reaches the catch below and returns false.
				bos.close();
			}
			// The scan request is sent only after the stream is closed, so the scanner sees the
			// complete file.
			addFileBill(fileName, mContext);
		} catch (FileNotFoundException e) {
			onShowLogCat("TAG", "Error saving image file: "
					+ e.getMessage());
			return false;
		} catch (IOException e) {
			onShowLogCat("TAG", "Error saving image file: "
					+ e.getMessage());
			return false;
		}
		return true;
	}
	
	/*
	 * Let the media scanner pick up a saved image file
	 */
	private void addFileBill(String fileName, Context mContext) {
		// Any exception here is caught and passed to onShowLogCat, so a failed broadcast never
		// changes storeImage's result.
		try {
			File dir = new File(
					Environment.getExternalStorageDirectory(),
					Utils.PATH_LIST);

			if (!dir.exists()) {
				dir.mkdirs();
			}
			// Rebuilds the same folder and file name that storeImage wrote to, so the broadcast
			// points at that file.
			File file = new File(dir, fileName);
			// Below KitKat, ACTION_MEDIA_MOUNTED with the file URI is sent instead of a
			// single-file scan.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				// Broadcast only for versions 4.4 and above
				Intent intent = new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				onShowLogCat("Path Save Bill ", file.toString()
						+ "\n" + file.getPath());
				intent.setData(Uri.fromFile(file));
				mContext.sendBroadcast(intent);
			} else {
				mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
						Uri.fromFile(file)));
			}
		} catch (Exception e) {
			onShowLogCat("Err", "addFileBill " + e.getMessage());
		}
	}

	/**
	 * The body is empty, so every message passed to it in this class is discarded.
	 */
	public void onShowLogCat(String mTag, String mMsg) {
	}

	/**
	 * Returns size_text_bill_manager in pixels scaled for the screen density, which is why callers
	 * apply it with COMPLEX_UNIT_PX.
	 */
	private float getSizeText(Context mContext) {
		return mContext.getResources().getDimension(
				R.dimen.size_text_bill_manager);
	}

	private float getSizeTextQRCode(Context mContext) {
		return mContext.getResources().getDimension(
				R.dimen.size_txt_xxxxx_middle);
	}

}
