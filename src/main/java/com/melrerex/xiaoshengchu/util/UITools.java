/*
 * Returns the top-bar drawable for the project target; neither branch reassigns id, so every
 * target gets R.drawable.xsc_top.
 */
package com.melrerex.xiaoshengchu.util;

import com.melrerex.gaokao.R;
import com.melrerex.xiaoshengchu.define.Define;

public class UITools {

	public static int getTopbar(){
		int id = R.drawable.xsc_top;
		if(Define.PROJECT_TARGET.equals(Define.XIAOSHENGCHU)){
			
		}else if(Define.PROJECT_TARGET.equals(Define.ZHONGKAO)){
			
		}
		return id;
	}
}
