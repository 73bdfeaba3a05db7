/*
 * Activity whose onCreate only calls the Activity version, so no layout is set and every field
 * keeps its initial value, with m_state true, m_intstate 0 and the rest unset.
 */
package com.wj.market;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.wj.factory.CSoft;
import com.wj.factory.CTools;
import com.wj.factory.MyScrollViewa;

import java.util.List;

public class Game_list_kind extends Activity {
	private List<CSoft> m_lstSoft;
    private MyScrollViewa m_mysv;
    private int    m_pageCount;
    private int    m_pages; 
    private Thread mThread;
    private LinearLayout m_list; 
    private boolean m_state=true;
    private int 	m_intstate=0;  
    private CTools m_tools;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
}
