/*
 * Supplies the category list rows from a list of CKindDTO, reusing recycled row views through a
 * ViewHolder kept in the view tag. Each row shows the title and the tag text, with commas widened
 * to spaces. The icon is loaded by AQuery from the category URL only when
 * GloubVariables.isShowPhoto() allows pictures; otherwise the bundled woji drawable is shown.
 */
package com.wj.market.kind;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.wj.market.R;
import com.wj.market.entity.CKindDTO;
import com.wj.market.util.GloubVariables;
import com.wj.market.util.MarketConstants;

import java.util.List;

/**
 * Rows of the category list: icon, title, and the sub-category names (tags) below. Row clicks are
 * handled by the fragment.
 */
public class Main_Kind_Fragment_Adapter extends BaseAdapter {
	private List<CKindDTO> m_list;
	private LayoutInflater m_inflater;
	private AQuery m_AQuery;

	public Main_Kind_Fragment_Adapter(List<CKindDTO> list, Context context) {
		m_list = list;
		m_inflater = LayoutInflater.from(context);
		m_AQuery = new AQuery(context);
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the adapter can be created before data arrives.
		return m_list == null ? 0 : m_list.size();
	}

	@Override
	public Object getItem(int position) {
		return m_list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids shift whenever the list changes.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		// A recycled row already carries its holder in the tag, so findViewById runs only once per
		// inflated row.
		if (view == null) {
			view = m_inflater.inflate(R.layout.main_kind_fragment_item, null);
			holder = new ViewHolder();
			holder.imgIco = (ImageView) view.findViewById(R.id.main_kind_item_ico);
			holder.tvTitle = (TextView) view.findViewById(R.id.main_kind_item_title);
			holder.tvTags = (TextView) view.findViewById(R.id.main_kind_item_tags);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		CKindDTO kind = m_list.get(position);
		holder.tvTitle.setText(kind.getTitle());
		// Tags come comma-separated, e.g. "系统工具,通讯" shows as "系统工具  通讯".
		holder.tvTags.setText(kind.getTags() == null ? "" : kind.getTags().replace(",", "  "));
		if (GloubVariables.isShowPhoto()) {
			// AQuery arguments: memory cache on, file cache on, target width 45, woji as the
			// fallback on failure, DEFAULT_BITMAP as the placeholder while loading, and no
			// animation.
			m_AQuery.id(holder.imgIco).image(kind.getImgurl(), true, true, 45,
					R.drawable.woji, MarketConstants.DEFAULT_BITMAP, 0);
		} else {
			m_AQuery.id(holder.imgIco).image(R.drawable.woji);
		}
		return view;
	}

	class ViewHolder {
		ImageView imgIco;
		TextView tvTitle;
		TextView tvTags;
	}
}
