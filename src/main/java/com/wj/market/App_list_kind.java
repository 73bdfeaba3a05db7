/*
 * Activity whose onCreate and onResume only call the Activity versions, so it sets no layout and
 * its instance fields keep their initial values: page counter 1, page total 0, state false and
 * empty feed paths. Title and ID are public static, shared by every instance and writable from any
 * class.
 */
package com.wj.market;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.wj.factory.CSoft;
import com.wj.factory.CTools;
import com.wj.factory.ListAdpter;

import java.util.List;

public class App_list_kind extends Activity {
	private List<CSoft> m_lstSoft;   
    private ListView m_lvMain;            
    private ListAdpter m_adp;             
    private CTools m_tools;
    private View 	footView;
    private Thread  mThread;
    private int    	m_pagecount=1;
    private int		m_pages=0;
    private boolean m_state=false;
    private String	m_XmlPath_fst="";
    private String	m_XmlPath_page="";
    private TextView m_txtTitle;
    private String m_strTitle;
    private String m_strID;
    public static String Title;
    public static String ID;
    
	@Override
	protected void onResume() {
		super.onResume();
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
