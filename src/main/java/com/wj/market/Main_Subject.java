/*
 * Embeds a Subject_kind activity, started under the id "subjectkind" through the ActivityGroup's
 * local activity manager, into the subject_body layout. back() clears that body and embeds the
 * same activity again, which also resets the back-state flag that setState and getState expose.
 */
package com.wj.market;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.wj.factory.CTools;
import com.wj.factory.Ckind;

import java.util.List;

public class Main_Subject extends ActivityGroup {
	
	private LinearLayout m_body;
	private List<Ckind> m_lstkind;
	private CTools m_tools=new CTools();
	/**
	 * Set through setState and read through getState; back() always clears it.
	 */
	private boolean m_stateBack=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.subject_main);
		
		m_body=(LinearLayout)findViewById(R.id.subject_body);
		m_body.addView(getLocalActivityManager().startActivity("subjectkind", new Intent(this,Subject_kind.class)).getDecorView());
	}
	
	public void back() {
		m_body.removeAllViews();
		m_body.addView(getLocalActivityManager().startActivity("subjectkind", new Intent(this,Subject_kind.class)).getDecorView());
		m_stateBack=false;
	}

	public void setState(boolean state) {
		m_stateBack=state;
	}
	public boolean getState() {
		return m_stateBack;
	}
}
