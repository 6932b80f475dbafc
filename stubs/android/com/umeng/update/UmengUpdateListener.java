/* Stand-in for the Umeng update agent's callback (stubs/android). */
package com.umeng.update;

public interface UmengUpdateListener {
	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
