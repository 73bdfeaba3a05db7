/*
 * Shows one of three sub-screens of an app detail page, chosen by the integer extra "fun": 0 shows
 * the introduction with a grid of related apps, 1 a screenshot gallery, and 2 a comment list with
 * a dialog for posting a comment. Each mode starts a worker thread (AddRelation, AddImage or
 * AddComment) that fills shared fields and posts a message code to mHandler. The handler then
 * builds the views on the main thread. Posting a comment sends an HTTP GET on another thread and
 * reports back as message 4. The isLive flag, cleared in onDestroy, makes the handler drop
 * messages that arrive after the screen is gone.
 */
package com.wj.market;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.wj.factory.CComment;
import com.wj.factory.CSoft;
import com.wj.factory.CTools;
import com.wj.factory.SizingGallery;
import com.wj.market.util.FullScreenPhotoView;
import com.wj.market.util.GloubVariables;
import com.wj.market.util.MarketConstants;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * 类说明：公用界面用于显示介绍，相关软件，评论，截图
 */
public class Soft_info_include extends BaseActivity implements View.OnClickListener {
	private LinearLayout m_relaList;// 相关列表;
	private ListView m_ListVcommt; // 评论列表
	/**
	 * Opens the comment-posting dialog; only wired up in mode 2.
	 */
	private Button m_btnCommtShow;
	private LinearLayout m_InrtoBody;
	private SizingGallery m_gallery; // 截图
	private TextView m_txtCont;
	/**
	 * Comma-separated screenshot URLs from the "imgurl" extra; the empty default means no gallery
	 * is built.
	 */
	private String m_strImgurl = "";
	/**
	 * Written by the AddImage thread and read later by the gallery click listener, which maps a
	 * wrapped gallery position back to one of these URLs.
	 */
	private String[] strarr;
	private CTools m_tools;// 工具类
	private List<CSoft> m_lstRela;
	private List<CComment> m_commtLst;
	private Button m_btnshow; // 介绍的展开按钮
	/**
	 * Keeps the default "1" in mode 1, where no "appid" extra is read.
	 */
	private String m_softID = "1";
	/**
	 * Zero means the introduction screen fetches and shows related apps; any other value hides
	 * that section and the expand button.
	 */
	private int m_intIsRela = 1;
	/**
	 * Holds the most recently opened comment dialog, which is cancelled on a successful post and
	 * dismissed in onPause.
	 */
	private Dialog dlg;
	private AQuery m_aquery;
	// 界面是否仍存活，销毁后不再处理消息
	private boolean isLive = true;
	/**
	 * Number of lines a long introduction is clipped to; onCreate raises it for taller screens,
	 * and the collapse button restores it.
	 */
	private int detailLines = 5; // 默认行

	/**
	 * Fetches one page of comments, with the page size parsed from a string resource, so that
	 * resource must hold an integer.
	 */
	Runnable AddComment = new Runnable() {
		public void run() {
			try { // 加载评论列表
				m_commtLst = m_tools
						.GetXMLfromUrlforComment(getString(R.string.commentXML)
								+ "&pagesize="
								+ Integer.parseInt(getString(R.string.pagesize))
								+ "&id=" + m_softID);
				// The message code stays 5 unless a list came back; only then does it become 3,
				// which makes the handler install the comment adapter.
				int intMess = 5;
				if (m_commtLst != null) {
					intMess = 3;
				}
				mHandler.obtainMessage(intMess).sendToTarget();
			} catch (Exception e) {
			}
		}
	};
	/**
	 * Requests at most four related apps, which fills two rows of two in the handler; nothing is
	 * posted when the result is null.
	 */
	Runnable AddRelation = new Runnable() {
		public void run() {
			try {// 加载相关列表
				m_lstRela = m_tools.GetXMLfromUrl(getString(R.string.RelationXML)
						+ "&pagesize=4&id=" + m_softID);
				if (m_lstRela != null) {
					mHandler.obtainMessage(0).sendToTarget();
				}
			} catch (Exception e) {
			}
		}
	};
	/**
	 * Does no network work, only splits the URL list: "a,b,c" gives three entries, posted as
	 * message 1 with the array as obj.
	 */
	Runnable AddImage = new Runnable() {
		public void run() {
			try { // 加载图片列表
				if (!"".equals(m_strImgurl)) {
					strarr = m_strImgurl.split(",");
					mHandler.obtainMessage(1, strarr).sendToTarget();
				}
			} catch (Exception e) {
			}
		}
	};
	/**
	 * Builds views on the thread that created it, the activity's main thread, so worker threads
	 * only touch the UI through messages to it.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (isLive) {
				switch (msg.what) {
				case 0:
					if (m_lstRela != null) {
						// Each inflated row holds two apps, so an odd entry is dropped: 4 entries
						// give 2 rows, and 5 entries also give 2, leaving the fifth out.
						final int rows = m_lstRela.size() / 2;
						// Clears earlier rows so a repeated message 0 does not stack duplicates.
						m_relaList.removeAllViews();
						for (int i = 0; i < rows; i++) {
							View Vitem = LayoutInflater
									.from(Soft_info_include.this).inflate(
											R.layout.soft_info_include_relation_item,
											null);
							LinearLayout tb1 = (LinearLayout) Vitem
									.findViewById(R.id.relation_tb1);
							ImageView ico1 = (ImageView) Vitem
									.findViewById(R.id.relation_ico1);
							ImageView grade1 = (ImageView) Vitem
									.findViewById(R.id.relation_grade1);
							TextView title1 = (TextView) Vitem
									.findViewById(R.id.relation_title1);
							TextView size1 = (TextView) Vitem
									.findViewById(R.id.relation_size1);

							LinearLayout tb2 = (LinearLayout) Vitem
									.findViewById(R.id.relation_tb2);
							ImageView ico2 = (ImageView) Vitem
									.findViewById(R.id.relation_ico2);
							ImageView grade2 = (ImageView) Vitem
									.findViewById(R.id.relation_grade2);
							TextView title2 = (TextView) Vitem
									.findViewById(R.id.relation_title2);
							TextView size2 = (TextView) Vitem
									.findViewById(R.id.relation_size2);
							// The CSoft stored as tag is what onClick reads to open the chosen
							// app.
							tb1.setTag(m_lstRela.get(i * 2));
							tb2.setTag(m_lstRela.get(i * 2 + 1));
							tb1.setOnClickListener(Soft_info_include.this);
							tb2.setOnClickListener(Soft_info_include.this);
							title1.setText(m_lstRela.get(i * 2).getTitle());
							size1.setText(m_lstRela.get(i * 2).getSize());
							if (GloubVariables.isShowPhoto()) {
								// Loads the icon through AQuery with memory and file caching and a
								// target width of 45, falling back to the woji drawable; with
								// photos turned off, only the placeholder is shown.
								m_aquery.id(ico1).image(
										m_lstRela.get(i * 2).getIcoUrl(),
										true,
										true,
										45,
										R.drawable.woji,
										MarketConstants.DEFAULT_BITMAP, 0);
							} else {
								m_aquery.id(ico1).image(
										R.drawable.woji);
							}
							// The grade string must be a whole number, since Integer.parseInt
							// throws on anything else.
							m_tools.LoadGrade(Integer.parseInt(m_lstRela.get(
									i * 2).getGrade()), grade1);
							title2.setText(m_lstRela.get(i * 2 + 1).getTitle());
							size2.setText(m_lstRela.get(i * 2 + 1).getSize());
							if (GloubVariables.isShowPhoto()) {
								m_aquery.id(ico2).image(
										m_lstRela.get(i * 2 + 1).getIcoUrl(),
										true,
										true,
										45,
										R.drawable.woji,
										MarketConstants.DEFAULT_BITMAP, 0);
							} else {
								m_aquery.id(ico2).image(
										R.drawable.woji);
							}
							m_tools.LoadGrade(Integer.parseInt(m_lstRela.get(
									i * 2 + 1).getGrade()), grade2);
							m_relaList.addView(Vitem);
						}
					}
					break;
				case 1:
					// The array built by AddImage, passed along as the message object.
					String[] strarry = (String[]) msg.obj;
					ImageAdapter adapter = new ImageAdapter(
							Soft_info_include.this, strarry);
					m_gallery.setAdapter(adapter);
					// 从中间位置开始，使画廊可左右循环滑动
					m_gallery
							.setSelection(Integer.MAX_VALUE / 2);
					break;
				case 3:
					if (m_commtLst != null) {
						CommentAdapter cmmAdp = new CommentAdapter(m_commtLst);
						m_ListVcommt.setAdapter(cmmAdp);
					}
					break;
				case 4:
					// 评论提交的结果：成功才关闭对话框，失败时留下所写的评论和可用的提交按钮
					if (msg.arg1 == 1) {
						Toast.makeText(Soft_info_include.this, "已提交，等待审核",
								Toast.LENGTH_SHORT).show();
						dlg.cancel();
					} else {
						Toast.makeText(Soft_info_include.this, "提交失败，请检查网络",
								Toast.LENGTH_SHORT).show();
						((View) msg.obj).setEnabled(true);
					}
					break;
				}
			}
		}

	};

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replacing the thread policy means main-thread network calls are only logged. The VM
		// policy kills the process on a leaked SQLite object.
		if (MarketConstants.SDK_VERSION >= 9) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
					.detectDiskReads().detectDiskWrites().detectNetwork()
					.penaltyLog().build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
					.detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath()
					.build());
		}
		m_aquery = new AQuery(this);
		m_tools = CTools.getInstance(); // 实例化工具类
		isLive = true;
		Bundle bundle = getIntent().getExtras();
		// A "fun" value other than 0, 1 or 2 sets no layout at all.
		switch (bundle.getInt("fun")) {
		case 0:
			setContentView(R.layout.soft_info_include);
			m_txtCont = (TextView) findViewById(R.id.info_incld_txtcontent);
			m_btnshow = (Button) findViewById(R.id.info_incld_show);
			m_relaList = (LinearLayout) findViewById(R.id.info_incld_relation_list);
			m_InrtoBody = (LinearLayout) findViewById(R.id.info_incld_infobody);
			m_btnshow.setOnClickListener(this);
			m_InrtoBody.setVisibility(View.VISIBLE);
			int screenHeight = getWindowManager().getDefaultDisplay()
					.getHeight();
			// Picks the clip length from the display height: 1280 px gives 10 lines, 1100 px gives
			// 8, and 800 px keeps the default 5.
			if (screenHeight > 1250)
				detailLines = 10;
			else if (screenHeight > 1150)
				detailLines = 9;
			else if (screenHeight > 1050)
				detailLines = 8;
			else if (screenHeight > 950)
				detailLines = 7;
			else if (screenHeight > 850)
				detailLines = 6;
			String txt = bundle.getString("intro");
			m_softID = bundle.getString("appid");
			m_intIsRela = bundle.getInt("isrela");
			// The marker text is removed before the introduction is rendered as HTML.
			m_txtCont.setText(Html.fromHtml(txt.replace("【游戏视频】", "")));
			if (m_intIsRela == 0) {
				// Only introductions longer than 100 characters are clipped; shorter ones show in
				// full.
				if (txt.toCharArray().length > 100) {
					m_txtCont.setLines(detailLines);
				}
				Thread t = new Thread(AddRelation);
				t.start();
			} else {
				// Without related apps, the whole related section is removed from the layout and
				// the expand button is hidden but still takes its space.
				LinearLayout more = (LinearLayout) findViewById(R.id.info_incld_relation);
				more.setVisibility(View.GONE);
				m_btnshow.setVisibility(View.INVISIBLE);
			}
			break;
		case 1:
			setContentView(R.layout.soft_info_include_img);
			m_gallery = (SizingGallery) findViewById(R.id.info_incld_gallery);
			m_gallery
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// Gallery positions run up to Integer.MAX_VALUE, so they are reduced
							// modulo the number of screenshots to pick the URL to open full
							// screen.
							Intent toFullScreen = new Intent(
									Soft_info_include.this,
									FullScreenPhotoView.class);
							toFullScreen
									.putExtra(
											"imgUrl",
											strarr[position
													% strarr.length]);
							startActivity(toFullScreen);
						}
					});
			m_strImgurl = bundle.getString("imgurl");
			// Splitting runs on a worker thread, but the gallery is only filled once message 1
			// arrives.
			Thread timg = new Thread(AddImage);
			timg.start();
			break;
		case 2:
			setContentView(R.layout.soft_info_include_comment);
			m_ListVcommt = (ListView) findViewById(R.id.comment_list);
			m_btnCommtShow = (Button) findViewById(R.id.comment_btnshow);
			m_btnCommtShow.setOnClickListener(this);
			m_softID = bundle.getString("appid");
			Thread tcmmt = new Thread(AddComment);
			tcmmt.start();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Worker threads may still post messages after this point; the handler checks this flag so
		// they do not touch the fields cleared below.
		isLive = false;
		m_lstRela = null;
		m_tools = null;
		m_gallery = null;
		m_ListVcommt = null;
		m_commtLst = null;
		m_aquery = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Removes an open comment dialog when the screen is paused so it does not stay attached to
		// the window.
		if (dlg != null && dlg.isShowing()) {
			dlg.dismiss();
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.info_incld_show:
			String tmpN = ((Button) v).getText().toString();
			// The current state is read from the button's own label: the expand label means the
			// text is clipped now.
			if ("展开".equals(tmpN)) {
				// Setting the line count to the text's full count shows the whole introduction.
				m_txtCont.setLines(m_txtCont.getLineCount());
				((Button) v).setText("收起");
			} else {
				// Re-clips only when the text is longer than the clip length, so a short text
				// keeps its natural height.
				if (m_txtCont.getLineCount() > detailLines) {
					m_txtCont.setLines(detailLines);
				}
				((Button) v).setText("展开");
			}

			break;
		case R.id.comment_btnshow:
			// A new dialog is built on each tap, and dlg always points to the latest one.
			dlg = new Dialog(Soft_info_include.this);
			dlg.setTitle("评论");
			dlg.show();
			dlg.getWindow().setContentView(
					R.layout.soft_info_include_comment_dialog);
			final EditText edit = (EditText) dlg.getWindow().findViewById(
					R.id.commont_edit);
			edit.setTextColor(Color.BLACK);
			Button btnok = (Button) dlg.getWindow().findViewById(
					R.id.commont_ok);
			Button btncancle = (Button) dlg.getWindow().findViewById(
					R.id.commont_cancle);
			btnok.setTag(m_softID);
			btnok.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {
					// Blank input shows a toast and sends nothing.
					if (!edit.getText().toString().equals("")) {
						String strEidt = edit.getText().toString();
						try {
							// Encodes in GB2312 for the query string: a space becomes "+", and
							// each non-ASCII character becomes the %XX escapes of its GB2312
							// bytes.
							strEidt = URLEncoder.encode(strEidt, "gb2312");
						} catch (UnsupportedEncodingException e1) {
							e1.printStackTrace();
						}// 使用URLEncoder.encode对特殊和不可见字符进行编码
						// The comment is sent as query parameters of a GET, with the app id and
						// the encoded text appended to the submit URL.
						final HttpGet httpRes = new HttpGet(
								getString(R.string.comment_subURL) + "&id="
										+ m_softID + "&Content=" + strEidt);
						final HttpClient httpcliget = m_tools.createHttpClient();
						// The request runs on its own thread, so the screen stays live until the
						// server answers or fails; the button waits for the answer (message 4).
						v.setEnabled(false);
						new Thread(new Runnable() {
							public void run() {
								boolean sent = false;
								try {
									// Counts as sent only on status 200; any other status, or an
									// exception, leaves sent false.
									sent = httpcliget.execute(httpRes).getStatusLine()
											.getStatusCode() == HttpStatus.SC_OK;
								} catch (ClientProtocolException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
								// The request is released and the client shut down whether or not
								// execute succeeded.
								httpRes.abort();
								if (httpcliget != null) {
									httpcliget.getConnectionManager().shutdown();
								}
								// Passes the OK button as obj so the handler can re-enable it
								// after a failure.
								mHandler.obtainMessage(4, sent ? 1 : 0, 0, v).sendToTarget();
							}
						}).start();
					} else
						Toast.makeText(Soft_info_include.this, "您还没写评论",
								Toast.LENGTH_SHORT).show();
				}
			});
			btncancle.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dlg.cancel();
				}
			});
			break;
		// Opens the detail screen for the left app of a related row, passing its fields as extras
		// with isrela set to 1.
		case R.id.relation_tb1:
			if (v.getTag() != null) {
				CSoft softTB1 = (CSoft) v.getTag();
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putInt("isrela", 1);
				bundle.putString("title", softTB1.getTitle());
				bundle.putString("ico", softTB1.getIcoUrl());
				bundle.putString("size", softTB1.getSize());
				bundle.putString("softid", softTB1.getSoftID());
				bundle.putString("ver", softTB1.getVer());
				bundle.putString("vercode", softTB1.getVerCode());
				bundle.putString("pname", softTB1.getPackageName());
				bundle.putString("grade", softTB1.getGrade());
				bundle.putString("url", softTB1.getURL());
				intent.putExtras(bundle);
				intent.setClass(this, Soft_info_main.class);
				startActivity(intent);
			}
			break;
		// Same as the left cell, but for the right app of the row.
		case R.id.relation_tb2:
			if (v.getTag() != null) {
				CSoft softTB2 = (CSoft) v.getTag();
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putInt("isrela", 1);
				bundle.putString("title", softTB2.getTitle());
				bundle.putString("ico", softTB2.getIcoUrl());
				bundle.putString("size", softTB2.getSize());
				bundle.putString("softid", softTB2.getSoftID());
				bundle.putString("ver", softTB2.getVer());
				bundle.putString("vercode", softTB2.getVerCode());
				bundle.putString("pname", softTB2.getPackageName());
				bundle.putString("grade", softTB2.getGrade());
				bundle.putString("url", softTB2.getURL());
				intent.putExtras(bundle);
				intent.setClass(this, Soft_info_main.class);
				startActivity(intent);
			}
			break;
		}
	}

	/**
	 * Feeds the screenshot gallery an endless sequence that cycles through the URL array.
	 */
	private class ImageAdapter extends BaseAdapter {
		private Context mcontext;
		private String[] mImgArry;
		private int mGalleryItemBackground;

		public ImageAdapter(Context context, String[] ImgArry) {
			mcontext = context;
			mImgArry = ImgArry;
			TypedArray typedArray = obtainStyledAttributes(R.styleable.Gallery);
			mGalleryItemBackground = typedArray.getResourceId(0, 0);
		}

		public int getCount() {
			// A very large count lets the gallery scroll as if it had no end; getView wraps each
			// position into the array.
			return Integer.MAX_VALUE;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Java's % keeps the sign, so a negative position is first shifted by one array
			// length: -1 with 3 images becomes 2.
			if (position < 0) {
				position = position + mImgArry.length;
			}
			ViewHolder holder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.soft_info_include_img_item, null);
				holder = new ViewHolder();
				holder.img = (ImageView) convertView
						.findViewById(R.id.info_incld_gly_img);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) holder.img
					.getLayoutParams(); // 取控件当前的布局参数
			// Sizes each image from the gallery height at a 180:300 width-to-height ratio: a 350
			// px gallery gives 300 px tall and 180 px wide.
			int parentViewHeight = m_gallery.getHeight() - 50;
			linearParams.height = parentViewHeight;// 控件的高强制设
			linearParams.width = parentViewHeight * 180 / 300;// 控件的宽强制
			linearParams.gravity = Gravity.CENTER_VERTICAL;
			holder.img.setLayoutParams(linearParams); // 使设置好的布局参数应用到控件
			if (GloubVariables.isShowPhoto()) {
				// Same AQuery caching as the related-app icons, with a target width of 180 and the
				// gallery placeholder as fallback.
				m_aquery.id(holder.img)
						.image(mImgArry[position % mImgArry.length], 
								true, 
								true,
								180, 
								R.drawable.include_gallery, 
								MarketConstants.DEFAULT_GALLERY_BITMAP,
								0);
			} else {
				m_aquery.id(holder.img)
						.image(R.drawable.include_gallery);
			}
			return convertView;
		}

		class ViewHolder {
			ImageView img;
		}
	}

	/**
	 * Shows the loaded comments as read-only rows, one per CComment.
	 */
	private class CommentAdapter extends BaseAdapter {
		private List<CComment> mlstcmmnt;

		public CommentAdapter(List<CComment> lstcmmnt) {
			mlstcmmnt = lstcmmnt;
		}

		/**
		 * Returning false for each row makes the list ignore taps and selection on comments.
		 */
		public boolean isEnabled(int position) {
			return false;
		}

		public int getCount() {
			return mlstcmmnt.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.soft_info_include_comment_item, null);
				holder = new ViewHolder();
				holder.userFrom = (TextView) convertView
						.findViewById(R.id.comment_userfrom);
				holder.userName = (TextView) convertView
						.findViewById(R.id.comment_username);
				holder.time = (TextView) convertView
						.findViewById(R.id.comment_time);
				holder.content = (TextView) convertView
						.findViewById(R.id.comment_content);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// A recycled row gets all four text fields overwritten, so no text from an earlier
			// comment stays visible.
			holder.userFrom.setText(mlstcmmnt.get(position).getUserForm());
			holder.userName.setText(mlstcmmnt.get(position).getUserName());
			holder.time.setText(mlstcmmnt.get(position).getDateandtime());
			holder.content.setText(mlstcmmnt.get(position).getContent());
			return convertView;
		}

		class ViewHolder {
			TextView userFrom;
			TextView userName;
			TextView time;
			TextView content;
		}
	}

}
