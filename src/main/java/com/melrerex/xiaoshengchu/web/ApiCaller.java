/*
 * Wraps the app's server API in static calls that each build RequestParams, send one GET or POST
 * through HttpUtil, parse the JSON reply in the response callback and report back through a
 * ResultHandler. List calls read a "list" array into model objects and mark success only when that
 * array is non-empty and converted; action calls read a "ret" code and map it with
 * ErrorCode.getErrorCode. getPaperListInTask alone skips HttpUtil and fetches through NetUtil
 * inside an AsyncTask. Login, registration with captcha and logout also write the login flag,
 * token and username into MSApp's appSettings and persist them. Most requests carry
 * Define.PROJECT_TARGET under the key "level".
 */
package com.melrerex.xiaoshengchu.web;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melrerex.xiaoshengchu.MSApp;
import com.melrerex.xiaoshengchu.define.Define;
import com.melrerex.xiaoshengchu.error.ErrorCode;
import com.melrerex.xiaoshengchu.error.MyError;
import com.melrerex.xiaoshengchu.logger.Logger;
import com.melrerex.xiaoshengchu.model.Category;
import com.melrerex.xiaoshengchu.model.Filter;
import com.melrerex.xiaoshengchu.model.Filters;
import com.melrerex.xiaoshengchu.model.News;
import com.melrerex.xiaoshengchu.model.Paper;
import com.melrerex.xiaoshengchu.model.Question;
import com.melrerex.xiaoshengchu.model.Subject;
import com.melrerex.xiaoshengchu.model.User;
import com.melrerex.xiaoshengchu.util.MyJSONObject;
import com.melrerex.xiaoshengchu.util.NetUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class has no fields and holds no state of its own; each method starts one request and
 * returns at once, and the outcome arrives later through the handler it was given.
 */
public class ApiCaller {

	/**
	 * Callback used by every request here. Every doResult call in this class passes a non-null
	 * MyError, so callers must look at its code to tell ErrorCode.OK from failure; result may be
	 * null even on success, as in login or sendCaptcha.
	 */
	public static interface ResultHandler<Result> {
		/**
		 * result holds the parsed value, 1, a count or null, depending on the method; error holds
		 * the code and message chosen by the callback that fired.
		 */
		public void doResult(Result result, MyError error);
	}

	/**
	 * Unlike every other method, this one gives HttpUtil.getAbsolute a full address and sends
	 * fixed values of "1" for token and gradeId instead of taking them from the caller.
	 */
	public static void getSubjects(final ResultHandler<ArrayList<Subject>> resultHandler) {
		String url = "http://service.example/scr/app/getlist1.php";
		RequestParams params = new RequestParams();
		params.put("token", "1");
		params.put("gradeId", "1");
		HttpUtil.getAbsolute(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String response) {
				System.out.println("JSON数据："+response);
				Logger.getLogger().d(response.toString());
				// Preset to a generic error, and the only non-JSON path below leaves it there, so
				// the handler always receives a null result.
				MyError myError = new MyError(ErrorCode.Error, "error");
				ArrayList<Subject> result = null;
				try {
					MyJSONObject jsonObjectResult = new MyJSONObject(new JSONObject(response));
					// the list is read but not turned into subjects, so no success is reported
					jsonObjectResult.getJSONArray("list");
				} catch (JSONException e) {
					e.printStackTrace();
					myError = new MyError(ErrorCode.Error, e.toString());
				}

				if (resultHandler != null) {
					resultHandler.doResult(result, myError);
				}
			}

			@Override
			public void onFailure(Throwable error) {
				// On a transport failure the throwable's text becomes the error message and the
				// result is null, the same contract every onFailure in this class keeps.
				System.out.println("JSON数据没有获取到");
				Logger.getLogger().d(error.toString());
				MyError myError = new MyError(ErrorCode.Error, error.toString());

				if (resultHandler != null) {
					resultHandler.doResult(null, myError);
				}
			}
		});
	}

	/**
	 * Loads content categories for the level in Define.PROJECT_TARGET; the reply must be a JSON
	 * object with a "list" array, which Category.jsonArray2ModelList turns into models.
	 */
	public static void getCategories(final ResultHandler<ArrayList<Category>> resultHandler) {
		String url = "api/content/get_categories";
		RequestParams params = new RequestParams();
		params.put("level", Define.PROJECT_TARGET);

		HttpUtil.get(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String response) {
				Logger.getLogger().d(response.toString());
				// Starts as a generic error so that any path that never reaches the OK assignment
				// below reports failure without further work.
				MyError myError = new MyError(ErrorCode.Error, "error");
				ArrayList<Category> result = null;
				boolean isOK = false;
				try {
					MyJSONObject jsonObjectResult = new MyJSONObject(new JSONObject(response));
					JSONArray jsonArray = jsonObjectResult.getJSONArray("list");
					// A missing or empty array leaves result null and the error generic; for
					// example a reply of {"list":[]} reaches the handler as a null result with
					// Error "error".
					if (jsonArray != null && jsonArray.length() > 0) {
						result = Category.jsonArray2ModelList(jsonArray);
						// isOK turns true only when the converter returns a non-null list, so a
						// conversion that yields null also counts as failure.
						if (result != null) {
							isOK = true;
						}
					}

					if (isOK) {
						myError = new MyError(ErrorCode.OK, "ok");
					}
				} catch (JSONException e) {
					// Text that is not a JSON object ends here, with the exception text as message
					// and result still null.
					e.printStackTrace();
					myError = new MyError(ErrorCode.Error, e.toString());
				}

				// The handler is optional; with null the request still runs and only the log line
				// above remains of it.
				if (resultHandler != null) {
					resultHandler.doResult(result, myError);
				}
			}

			@Override
			public void onFailure(Throwable error) {
				Logger.getLogger().d(error.toString());
				MyError myError = new MyError(ErrorCode.Error, error.toString());

				if (resultHandler != null) {
					resultHandler.doResult(null, myError);
				}
			}
		});
	}

	/**
	 * keyword must not be null because equals is called on it; page and count travel as decimal
	 * strings, so page 2 with count 20 is sent as "2" and "20".
	 */
	public static void getNewsList(String catId, String keyword, int page,int count, final ResultHandler<ArrayList<News>> resultHandler) {
		
		String url = "api/content/get_list";
		RequestParams params = new RequestParams();
		params.put("catid", catId);
		// An empty keyword leaves the parameter out entirely rather than sending an empty value.
		if (!keyword.equals("")) {
			params.put("keyword", keyword);
		}
		params.put("page", page+"");
		params.put("level", Define.PROJECT_TARGET);
		params.put("count", count+"");

		HttpUtil.get(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String response) {
				Logger.getLogger().d(response.toString());
				MyError myError = new MyError(ErrorCode.Error, "error");
				ArrayList<News> result = null;
				boolean isOK = false;
				try {
					MyJSONObject jsonObjectResult = new MyJSONObject(new JSONObject(response));
					JSONArray jsonArray = jsonObjectResult.getJSONArray("list");
					// As in getCategories, an empty page of news is reported as an error, so a
					// caller paging past the last page sees an Error code and a null list, not an
					// empty one.
					if (jsonArray != null && jsonArray.length() > 0) {
						result = News.jsonArray2ModelList(jsonArray);
						if (result != null) {
							isOK = true;
						}
					}

					if (isOK) {
						myError = new MyError(ErrorCode.OK, "ok");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					myError = new MyError(ErrorCode.Error, e.toString());
				}

				if (resultHandler != null) {
					resultHandler.doResult(result, myError);
				}
			}

			@Override
			public void onFailure(Throwable error) {
				Logger.getLogger().d(error.toString());
				MyError myError = new MyError(ErrorCode.Error, error.toString());

				if (resultHandler != null) {
					resultHandler.doResult(null, myError);
				}
			}
		});
	}

	/**
	 * Requests the update information of the content lists; the "list" array is turned into plain
	 * string maps with Gson instead of a model class.
	 */
	public static void getAllNewsUpdateTime(final ResultHandler<ArrayList<HashMap<String, String>>> resultHandler) {
		String url = "api/content/get_update";
		RequestParams params = new RequestParams();
		params.put("level", Define.PROJECT_TARGET);

		HttpUtil.get(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String response) {
				Logger.getLogger().d(response.toString());
				MyError myError = new MyError(ErrorCode.Error, "error");
				ArrayList<HashMap<String, String>> result = null;
				boolean isOK = false;
				try {
					MyJSONObject jsonObjectResult = new MyJSONObject(new JSONObject(response));
					JSONArray jsonArray = jsonObjectResult.getJSONArray("list");
					if (jsonArray != null && jsonArray.length() > 0) {
						// A new Gson per reply; it is used only for this one conversion.
						Gson gson = new Gson();
						// The anonymous TypeToken subclass keeps the generic type
						// ArrayList<HashMap<String, String>> at runtime, which Gson needs; each
						// object in the array becomes one map keyed by its field names.
						result = gson.fromJson(jsonArray.toString(), new TypeToken<ArrayList<HashMap<String, String>>>(){}.getType());
						if (result != null) {
							isOK = true;
						}
					}

					// Success again needs a non-empty array, so a server with no entries yields a
					// null list and an error.
					if (isOK) {
						myError = new MyError(ErrorCode.OK, "ok");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					myError = new MyError(ErrorCode.Error, e.toString());
				}

				if (resultHandler != null) {
					resultHandler.doResult(result, myError);
				}
			}

			@Override
			public void onFailure(Throwable error) {
				Logger.getLogger().d(error.toString());
				MyError myError = new MyError(ErrorCode.Error, error.toString());

				if (resultHandler != null) {
					resultHandler.doResult(null, myError);
				}
			}
		});
	}

	/**
	 * keyword and query must not be null, and each of the five query getters must return a
	 * non-null string because equals is called on it.
	 */
	public static void getPaperList(String keyword, int typeid, int page, int count, Paper query, final ResultHandler<ArrayList<Paper>> resultHandler) {
		String url = "api/exam_paper/get_list";
		RequestParams params = new RequestParams();
		
		if (!keyword.equals("")) {
			params.put("keyword", keyword);
		}
		
		params.put("page", page+"");
		params.put("level", Define.PROJECT_TARGET);
		params.put("typeid", typeid+"");
		// Each filter that is empty is left out; a query with only gradeid set sends page, level,
		// typeid, gradeid and count.
		if(!query.getAreaid().equals("")){
			params.put("areaid", query.getAreaid());
		}
		if(!query.getGradeid().equals("")){
			params.put("gradeid", query.getGradeid());
		}
		if(!query.getSubjectid().equals("")){
			params.put("subjectids", query.getSubjectid());
		}
		if(!query.getSchoolid().equals("")){
			params.put("schoolid", query.getSchoolid());
		}
		if(!query.getYear().equals("")){
			params.put("year", query.getYear());
		}
		
		// count is added last but is sent as a decimal string like page and typeid.
		params.put("count", count+"");
		HttpUtil.get(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String response) {
				Logger.getLogger().d(response.toString());
				MyError myError = new MyError(ErrorCode.Error, "error");
				ArrayList<Paper> result = null;
				boolean isOK = false;
				try {
					MyJSONObject jsonObjectResult = new MyJSONObject(new JSONObject(response));
					JSONArray jsonArray = jsonObjectResult.getJSONArray("list");
					// Same rule as the other list calls: an empty "list" gives a null result and
					// the generic error.
					if (jsonArray != null && jsonArray.length() > 0) {
						result = Paper.jsonArray2ModelList(jsonArray);
						if (result != null) {
							isOK = true;
						}
					}

					if (isOK) {
						myError = new MyError(ErrorCode.OK, "ok");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					myError = new MyError(ErrorCode.Error, e.toString());
				}

				if (resultHandler != null) {
					resultHandler.doResult(result, myError);
				}
			}

			@Override
			public void onFailure(Throwable error) {
				Logger.getLogger().d(error.toString());
				MyError myError = new MyError(ErrorCode.Error, error.toString());

				if (resultHandler != null) {
					resultHandler.doResult(null, myError);
				}
			}
		});
	}
	
	/**
	 * Takes the same filters as getPaperList except year and count, and instead of HttpUtil it
	 * fetches a hand-built URL through NetUtil on an AsyncTask.
	 */
	public static void getPaperListInTask(String keyword, int typeid, int page, Paper query, final ResultHandler<ArrayList<Paper>> resultHandler) {
		Log.d("url", "url url urlhttp://apps.example/api/exam_paper/get_list?");
		RequestParams params = new RequestParams();
		
		if (!keyword.equals("")) {
			params.put("keyword", keyword);
		}
		
		params.put("page", page+"");
		params.put("level", Define.PROJECT_TARGET);
		params.put("typeid", typeid+"");
		if(!query.getAreaid().equals("")){
			params.put("areaid", query.getAreaid());
		}
		if(!query.getGradeid().equals("")){
			params.put("gradeid", query.getGradeid());
		}
		if(!query.getSubjectid().equals("")){
			params.put("subjectid", query.getSubjectid());
		}
		if(!query.getSchoolid().equals("")){
			params.put("schoolid", query.getSchoolid());
		}
		// The string form of params is appended after the question mark as the query; final so
		// that the anonymous task can read it.
		final String fullUrl = "http://apps.example/api/exam_paper/get_list?"+params.toString();
		Log.d("url", "url url url"+fullUrl);
		// doInBackground runs off the main thread and returns the body as a string; onPostExecute
		// then runs on the main thread with that string, so the handler is called there.
		new AsyncTask<String, Integer, String>() {
			@Override
			protected String doInBackground(String... params) {
				// The bytes are decoded once they are all read, so no character is cut in two.
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				NetUtil.Response response = null;
				InputStream inStream = null;
				try {
					response = NetUtil.get(fullUrl);
					// A null response leaves the buffer empty, so an empty string reaches
					// onPostExecute, where parsing fails and the handler gets an Error with the
					// exception text.
					if (response!=null) {
						inStream = response.getInputStream();
						byte[] buf = new byte[1024];
						while (true) {
							// Reads up to 1024 bytes at a time, and -1 marks the end of the
							// stream; for a 2500-byte body whose reads fill the buffer, chunks of
							// 1024, 1024 and 452 bytes are written, then the loop stops.
							int readLenth = inStream.read(buf, 0, 1024);
							if (readLenth==-1) {
								break;
							} else {
								// Only readLenth bytes are copied, so a short last read adds no
								// leftover bytes from the previous chunk in buf.
								bytes.write(buf, 0, readLenth);
							}
						}
					}
				} catch (IOException e) {
					// On an I/O error the bytes read so far are kept and still returned, so a
					// cut-off body usually fails later as invalid JSON.
					e.printStackTrace();
				} finally {
					// Closed and shut down whether the read ended or failed.
					try {
						// The close has its own try so that a failure there does not skip the
						// connection shutdown below.
						if (inStream != null) {
							inStream.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (response != null) {
						response.getClientConnectionManager().shutdown();
					}
				}

				// The bytes are turned into text with the platform's default charset.
				return bytes.toString();
			}

			// Has no @Override mark but still overrides AsyncTask's onPostExecute, since the
			// signature matches.
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				MyError myError = new MyError(ErrorCode.Error, "error");
				ArrayList<Paper> papers = null;
				boolean isOK = false;
				try {
					MyJSONObject jsonObjectResult = new MyJSONObject(new JSONObject(result));
					// Logged only after the JSONObject has been built, so a body that fails to
					// parse is not logged here.
					Logger.getLogger().d(result);
					JSONArray jsonArray = jsonObjectResult.getJSONArray("list");
					// An empty or missing list leaves papers null and the error generic, as in
					// getPaperList.
					if (jsonArray != null && jsonArray.length() > 0) {
						papers = Paper.jsonArray2ModelList(jsonArray);
						if (papers != null) {
							isOK = true;
						}
					}

					if (isOK) {
						myError = new MyError(ErrorCode.OK, "ok");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					myError = new MyError(ErrorCode.Error, e.toString());
				}

				if(resultHandler != null){
					resultHandler.doResult(papers, myError);
				}
			}
			
		}.execute();
	}

	/**
	 * The reply object itself is the news item, with no "list" wrapper; News.jsonObject2Model
	 * builds it from the whole object.
	 */
	public static void getNewsDetail(String catid, String id, final ResultHandler<News>resultHandler) {
		String url = "api/content/get_detail";
		RequestParams params = new RequestParams();
		params.put("catid", catid);
		params.put("id", id);

		HttpUtil.get(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String response) {
				Logger.getLogger().d(response.toString());
				MyError myError = new MyError(ErrorCode.Error, "error");
				News result = null;
				boolean isOK = false;
				try {
					JSONObject jsonObjectResult = new JSONObject(response);
					if(null != jsonObjectResult){
						// Success needs only a non-null model; no "ret" field is read for this
						// call.
						result = News.jsonObject2Model(jsonObjectResult);
						if(null != result){
							isOK = true;
						}
					}

					if (isOK) {
						// The OK error is created only after the model exists, so a parse failure
						// keeps the generic or exception message.
						myError = new MyError(ErrorCode.OK, "ok");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					myError = new MyError(ErrorCode.Error, e.toString());
				}

				if (resultHandler != null) {
					resultHandler.doResult(result, myError);
				}
			}

			@Override
			public void onFailure(Throwable error) {
				Logger.getLogger().d(error.toString());
				MyError myError = new MyError(ErrorCode.Error, error.toString());

				if (resultHandler != null) {
					resultHandler.doResult(null, myError);
				}
			}
		});
	}
	
	/**
	 * Same shape as getNewsDetail: the whole reply becomes one Paper through
	 * Paper.jsonObject2Model, keyed only by id.
	 */
	public static void getPaperDetail(String id, final ResultHandler<Paper>resultHandler) {
		String url = "api/exam_paper/get_detail";
		RequestParams params = new RequestParams();
		params.put("id", id);

		HttpUtil.get(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String response) {
				Logger.getLogger().d(response.toString());
				MyError myError = new MyError(ErrorCode.Error, "error");
				Paper result = null;
				boolean isOK = false;
				try {
					JSONObject jsonObjectResult = new JSONObject(response);
					if(null != jsonObjectResult){
						// As with news, a non-null model is the only test of success; no status
						// field is consulted.
						result = Paper.jsonObject2Model(jsonObjectResult);
						if(null != result){
							isOK = true;
						}
					}

					if (isOK) {
						myError = new MyError(ErrorCode.OK, "ok");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					myError = new MyError(ErrorCode.Error, e.toString());
				}

				if (resultHandler != null) {
					resultHandler.doResult(result, myError);
				}
			}

			@Override
			public void onFailure(Throwable error) {
				Logger.getLogger().d(error.toString());
				MyError myError = new MyError(ErrorCode.Error, error.toString());

				if (resultHandler != null) {
					resultHandler.doResult(null, myError);
				}
			}
		});
	}
	
	/**
	 * typeid comes in as a string here and is sent as is, while getPaperList takes an int and
	 * formats it.
	 */
	public static void getPaperListFilters(String typeid, final ResultHandler<ArrayList<Filters>> resultHandler) {
		String url = "api/exam_paper/get_filter";
		RequestParams params = new RequestParams();
		params.put("typeid", typeid);
		params.put("level", Define.PROJECT_TARGET);

		HttpUtil.get(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String response) {
				Logger.getLogger().d(response.toString());
				MyError myError = new MyError(ErrorCode.Error, "error");
				ArrayList<Filters> result = null;
				boolean isOK = false;
				try {
					MyJSONObject jsonObjectResult = new MyJSONObject(new JSONObject(response));
					JSONArray jsonArray = jsonObjectResult.getJSONArray("list");
					if(jsonArray != null && jsonArray.length()>0){
						// Each array element becomes one Filters entry; an empty array is reported
						// as an error like the other list calls.
						result = Filters.jsonArray2ModelList(jsonArray);
						if(result != null){
							isOK = true;
						}
					}
					
					if (isOK) {
						myError = new MyError(ErrorCode.OK, "ok");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					myError = new MyError(ErrorCode.Error, e.toString());
				}

				if (resultHandler != null) {
					resultHandler.doResult(result, myError);
				}
			}

			@Override
			public void onFailure(Throwable error) {
				Logger.getLogger().d(error.toString());
				MyError myError = new MyError(ErrorCode.Error, error.toString());

				if (resultHandler != null) {
					resultHandler.doResult(null, myError);
				}
			}
		});
	}
	
	/**
	 * The outcome of this call is carried only by the "ret" code; the result is 1 for any reply
	 * that arrives and null only on a transport failure.
	 */
	public static void sendPaperToEmail(String id, String token, final ResultHandler<Integer> resultHandler) {
		String url = "api/exam_paper/send_to_email";
		RequestParams params = new RequestParams();
		params.put("id", id);
		params.put("token", token);
		params.put("level", Define.PROJECT_TARGET);
		
		HttpUtil.get(url, params, new AsyncHttpResponseHandler() {
			
			public void onSuccess(String response) {
				Logger.getLogger().d(response.toString());
				MyError myError = new MyError(ErrorCode.Error, "error");
				try {
					// The body is parsed as received; no leading byte order mark is removed here,
					// unlike most of the action calls below.
					MyJSONObject jsonObjectResult = new MyJSONObject(new JSONObject(response));
					// "ret" is read as a string and then parsed as an int before the lookup.
					String strResult = jsonObjectResult.getString("ret");
					int code = Integer.parseInt(strResult);
					// getErrorCode maps the number to an ErrorCode; when the lookup gives null,
					// the generic Error is used, so an unknown code still yields a usable MyError.
					ErrorCode rCode = ErrorCode.getErrorCode(code);
					if (rCode != null) {
						// The message comes from the ErrorCode itself, not from any text in the
						// reply.
						myError = new MyError(rCode, rCode.getMessage());
					} else {
						rCode = ErrorCode.Error;
						myError = new MyError(rCode, rCode.getMessage());
					}
				} catch (JSONException e) {
					e.printStackTrace();
					myError = new MyError(ErrorCode.Error, e.toString());
				}
				
				if(resultHandler != null){
					// 1 is passed even when ret mapped to an error, so the integer tells only that
					// a reply arrived and was handled.
					resultHandler.doResult(1, myError);
				}
			}
			
			public void onFailure(Throwable error) {
				Logger.getLogger().d(error.toString());
				if (resultHandler != null) {
					MyError myError = new MyError(ErrorCode.Error, error.toString());
					resultHandler.doResult(null, myError);
				}
			}
			
		});
	}
	
	/**
	 * The account goes under the key "account", while type and action are passed through
	 * unchanged; the result is always null, so the code in error is the only outcome.
	 */
	public static void sendCaptcha(String type, String number, String action, final ResultHandler<Integer> resultHandler) {
		String url = "api/user/send_captcha";
		RequestParams params = new RequestParams();
		params.put("level", Define.PROJECT_TARGET);
		params.put("type", type);
		params.put("account", number);
		params.put("action", action);
		
		HttpUtil.get(url, params, new AsyncHttpResponseHandler() {
			
			public void onSuccess(String respString) {
				Logger.getLogger().d(respString.toString());
				MyError myError = new MyError(ErrorCode.Error, "error");
				try {
					String strResult = respString;
					// A leading U+FEFF byte order mark is dropped before parsing, so the JSON
					// object starts at the first character of strResult.
					if(strResult != null && strResult.startsWith("\uFEFF")){
						strResult = strResult.substring(1);
					}
					MyJSONObject jsonObjectResult = new MyJSONObject(new JSONObject(strResult));
					strResult = jsonObjectResult.getString("ret");
					int code = Integer.parseInt(strResult);
					ErrorCode rCode = ErrorCode.getErrorCode(code);
					if (rCode != null) {
						myError = new MyError(rCode, rCode.getMessage());
					} else {
						rCode = ErrorCode.Error;
						myError = new MyError(rCode, rCode.getMessage());
					}
				} catch (JSONException e) {
					e.printStackTrace();
					myError = new MyError(ErrorCode.Error, e.toString());
				}
				
				if(resultHandler != null){
					// null is passed as the result on both the parsed and the failure paths of
					// this overload.
					resultHandler.doResult(null, myError);
				}
			}
			
			public void onFailure(Throwable error) {
				Logger.getLogger().d(error.toString());
				if (resultHandler != null) {
					resultHandler.doResult(null, new MyError(ErrorCode.Error, error.toString()));
				}
			}
			
		});
	}

	/**
	 * Sends email and password by POST with no captcha and no device id; the result is null, and
	 * the stored login state is left alone.
	 */
	public static void register(String email,String password, final ResultHandler<Integer> resultHandler) {
		String url = "api/user/reg";
		RequestParams params = new RequestParams();
		params.put("level", Define.PROJECT_TARGET);
		params.put("email", email);
		params.put("password", password);
		// POST, so the password goes in the request body rather than in the URL query.
		HttpUtil.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String respString) {
				Logger.getLogger().d(respString.toString());
				MyError myError = new MyError(ErrorCode.Error, "error");
				try {
					String strResult = respString;
					if(strResult != null && strResult.startsWith("\uFEFF")){
						strResult = strResult.substring(1);
					}
					MyJSONObject jsonObjectResult = new MyJSONObject(new JSONObject(strResult));
					strResult = jsonObjectResult.getString("ret");
					int code = Integer.parseInt(strResult);
					ErrorCode rCode = ErrorCode.getErrorCode(code);
					if (rCode != null) {
						myError = new MyError(rCode, rCode.getMessage());
					} else {
						rCode = ErrorCode.Error;
						myError = new MyError(rCode, rCode.getMessage());
					}
				} catch (JSONException e) {
					e.printStackTrace();
					myError = new MyError(ErrorCode.Error, e.toString());
				}

				if (resultHandler != null) {
					resultHandler.doResult(null, myError);
				}
			}

			@Override
			public void onFailure(Throwable error) {
				Logger.getLogger().d(error.toString());
				if (resultHandler != null) {
					resultHandler.doResult(null,
							new MyError(ErrorCode.Error, error.toString()));
				}
			}
		});
	}
	
	/**
	 * 注册
	 * @param isMobile 判断是手机还是邮箱
	 * @param captcha 验证码
	 * @param account 账号
	 * @param nickname 昵称
	 * @param password 密码
	 * @param resultHandler
	 */
	public static void registerWithCaptcha(boolean isMobile, String captcha, final String account, String nickname, String password, final ResultHandler<Integer> resultHandler) {
		// isMobile picks both the endpoint and the field name: true sends account as "mobile" to
		// api/user/reg_mobile, false sends it as "email" to api/user/reg_email.
		String url = "api/user/reg_email";
		String url_Mobile_REG = "api/user/reg_mobile";
		if(isMobile)
			url = url_Mobile_REG;
		RequestParams params = new RequestParams();
		params.put("level", Define.PROJECT_TARGET);
		params.put("captcha", captcha);
		if(isMobile)
			params.put("mobile", account);
		else
			params.put("email", account);
		params.put("nickname", nickname);
		params.put("password", password);
		// The device id from MSApp goes with the registration, as it does in login.
		params.put("device_id", MSApp.getInstance().getUniqueDeviceId());
		
		HttpUtil.post(url, params, new AsyncHttpResponseHandler() {
			
			public void onSuccess(String respString) {
				Logger.getLogger().d(respString.toString());
				MyError myError = new MyError(ErrorCode.Error, "error");
				try {
					String strResult = respString;
					if(strResult != null && strResult.startsWith("\uFEFF")){
						strResult = strResult.substring(1);
					}
					MyJSONObject jsonObjectResult = new MyJSONObject(new JSONObject(strResult));
					strResult = jsonObjectResult.getString("ret");
					int code = Integer.parseInt(strResult);
					ErrorCode rCode = ErrorCode.getErrorCode(code);
					if (rCode != null) {
						myError = new MyError(rCode, rCode.getMessage());
					} else {
						rCode = ErrorCode.Error;
						myError = new MyError(rCode, rCode.getMessage());
					}
					
					// The token is read only after ret; if reading it throws, the catch replaces
					// the ret-based error with the exception text.
					strResult = jsonObjectResult.getString("token");
					// Login state is stored only when ret is exactly 0 and the token is non-empty;
					// a reply with ret "0" and an empty token reports its mapped code while
					// nothing is stored.
					if((code == 0) && !strResult.equals("")){
						// persistLoad runs before the assignments and persistSave after them, so
						// the three fields overwrite whatever loading brings in and are then
						// written out; account is final so that this callback can read it.
						MSApp.getInstance().persistLoad();
						MSApp.getInstance().appSettings.login = "true";
						MSApp.getInstance().appSettings.token = strResult;
						MSApp.getInstance().appSettings.username = account;
						MSApp.getInstance().persistSave();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					myError = new MyError(ErrorCode.Error, e.toString());
				}
				
				if(resultHandler != null){
					resultHandler.doResult(null, myError);
				}
			}
			
			public void onFailure(Throwable error) {
				Logger.getLogger().d(error.toString());
				if (resultHandler != null) {
					resultHandler.doResult(null, new MyError(ErrorCode.Error, error.toString()));
				}
			}
			
		});
	}
	
	/**
	 * account must be final because the callback stores it as the username after a successful
	 * login.
	 */
	public static void login(final String account, String password, final ResultHandler<Integer> resultHandler) {
		String url = "api/user/login";
		RequestParams params = new RequestParams();
		params.put("level", Define.PROJECT_TARGET);
		params.put("account", account);
		params.put("password", password);
		// The device id is sent with every login, the same value used by registerWithCaptcha.
		params.put("device_id", MSApp.getInstance().getUniqueDeviceId());
		
		HttpUtil.post(url, params, new AsyncHttpResponseHandler() {
		
			public void onSuccess(String respString) {
				Logger.getLogger().d(respString.toString());
				MyError myError = new MyError(ErrorCode.Error, "error");
				try {
					String strResult = respString;
					if(strResult != null && strResult.startsWith("\uFEFF")){
						strResult = strResult.substring(1);
					}
					MyJSONObject jsonObjectResult = new MyJSONObject(new JSONObject(strResult));
					strResult = jsonObjectResult.getString("ret");
					int code = Integer.parseInt(strResult);
					ErrorCode rCode = ErrorCode.getErrorCode(code);
					if (rCode != null) {
						myError = new MyError(rCode, rCode.getMessage());
					} else {
						rCode = ErrorCode.Error;
						myError = new MyError(rCode, rCode.getMessage());
					}
					
					// Same rule as registration: ret must be 0 and the token non-empty before
					// anything is stored.
					strResult = jsonObjectResult.getString("token");
					if((code == 0) && !strResult.equals("")){
						// Load, change the login flag, token and username, then save, in that
						// order, as in registerWithCaptcha.
						MSApp.getInstance().persistLoad();
						MSApp.getInstance().appSettings.login = "true";
						MSApp.getInstance().appSettings.token = strResult;
						MSApp.getInstance().appSettings.username = account;
						MSApp.getInstance().persistSave();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					myError = new MyError(ErrorCode.Error, e.toString());
				}
				
				if(resultHandler != null){
					resultHandler.doResult(null, myError);
				}
			}
			
			public void onFailure(Throwable error) {
				Logger.getLogger().d(error.toString());
				if (resultHandler != null) {
					resultHandler.doResult(null, new MyError(ErrorCode.Error, error.toString()));
				}
			}
			
		});
	}

	/**
	 * On success the stored login state is cleared; on any other code it stays as it was.
	 */
	public static void logout(final String token, final ResultHandler<Integer> resultHandler) {
		String url = "api/user/logout";
		RequestParams params = new RequestParams();
		params.put("level", Define.PROJECT_TARGET);
		params.put("token", token);
		
		HttpUtil.get(url, params, new AsyncHttpResponseHandler() {
		
			public void onSuccess(String respString) {
				Logger.getLogger().d(respString.toString());
				MyError myError = new MyError(ErrorCode.Error, "error");
				try {
					String strResult = respString;
					if(strResult != null && strResult.startsWith("\uFEFF")){
						strResult = strResult.substring(1);
					}
					MyJSONObject jsonObjectResult = new MyJSONObject(new JSONObject(strResult));
					strResult = jsonObjectResult.getString("ret");
					int code = Integer.parseInt(strResult);
					ErrorCode rCode = ErrorCode.getErrorCode(code);
					if (rCode != null) {
						myError = new MyError(rCode, rCode.getMessage());
					} else {
						rCode = ErrorCode.Error;
						myError = new MyError(rCode, rCode.getMessage());
					}
					
					// When ret is 0 the error is forced to OK "ok" whatever getErrorCode gave for
					// 0, and then the login flag becomes "false" and the token and username are
					// emptied.
					if(code == 0){
						myError = new MyError(ErrorCode.OK, "ok");
						MSApp.getInstance().persistLoad();
						MSApp.getInstance().appSettings.login = "false";
						MSApp.getInstance().appSettings.token = "";
						MSApp.getInstance().appSettings.username = "";
						MSApp.getInstance().persistSave();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					myError = new MyError(ErrorCode.Error, e.toString());
				}
				
				if(resultHandler != null){
					resultHandler.doResult(null, myError);
				}
			}
			
			public void onFailure(Throwable error) {
				Logger.getLogger().d(error.toString());
				if (resultHandler != null) {
					resultHandler.doResult(null, new MyError(ErrorCode.Error, error.toString()));
				}
			}
			
		});
	}

	/**
	 * The token identifies the user; the reply is parsed into both a status and a User.
	 */
	public static void getUserInfo(String token, final ResultHandler<User> resultHandler) {
		String url = "api/user/get_info";
		RequestParams params = new RequestParams();
		params.put("level", Define.PROJECT_TARGET);
		params.put("token", token);

		HttpUtil.get(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String respString) {
				Logger.getLogger().d(respString.toString());
				MyError myError = new MyError(ErrorCode.Error, "error");
				User user = null;
				try {
					// respString itself is reassigned here, so the second parse below also uses
					// the text without the byte order mark.
					if(respString != null && respString.startsWith("\uFEFF")){
						respString = respString.substring(1);
					}
					MyJSONObject jsonObjectResult = new MyJSONObject(new JSONObject(respString));
					String strResult = jsonObjectResult.getString("ret");
					int code = Integer.parseInt(strResult);
					ErrorCode rCode = ErrorCode.getErrorCode(code);
					if (rCode != null) {
						myError = new MyError(rCode,
								rCode.getMessage());
					} else {
						rCode = ErrorCode.Error;
						myError = new MyError(rCode,
								rCode.getMessage());
					}

					// The User is built from the whole reply whether or not ret was a success
					// code, so a handler can receive a User together with an error code and must
					// check the code first.
					user = User.jsonObject2Model(new JSONObject(
							respString));
				} catch (JSONException e) {
					e.printStackTrace();
					myError = new MyError(ErrorCode.Error, e.toString());
				}

				if (resultHandler != null) {
					resultHandler.doResult(user, myError);
				}
			}
			
			public void onFailure(Throwable error) {
				Logger.getLogger().d(error.toString());
				if (resultHandler != null) {
					resultHandler.doResult(null, new MyError(ErrorCode.Error, error.toString()));
				}
			}
			
		});
	}

	/**
	 * Goes to api/user/set_info with the captcha under "captcha_email" and no level parameter; the
	 * result is 1 for any reply.
	 */
	public static void bindEmail(String token, String email,String captcha,
			final ResultHandler<Integer> resultHandler) {
		String url = "api/user/set_info";
		RequestParams params = new RequestParams();
		params.put("token", token);
		params.put("email", email);
		params.put("captcha_email", captcha);

		HttpUtil.get(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String respString) {
				Logger.getLogger().d(respString.toString());
				MyError myError = new MyError(ErrorCode.Error, "error");
				try {
					String strResult = respString;
					if(strResult != null && strResult.startsWith("\uFEFF")){
						strResult = strResult.substring(1);
					}
					MyJSONObject jsonObjectResult = new MyJSONObject(
							new JSONObject(strResult));
					strResult = jsonObjectResult.getString("ret");
					int code = Integer.parseInt(strResult);
					ErrorCode rCode = ErrorCode.getErrorCode(code);
					if (rCode != null) {
						myError = new MyError(rCode,
								rCode.getMessage());
					} else {
						rCode = ErrorCode.Error;
						myError = new MyError(rCode,
								rCode.getMessage());
					}
				} catch (JSONException e) {
					e.printStackTrace();
					myError = new MyError(ErrorCode.Error, e.toString());
				}

				if (resultHandler != null) {
					resultHandler.doResult(1, myError);
				}
			}
			
			public void onFailure(Throwable error) {
				Logger.getLogger().d(error.toString());
				if (resultHandler != null) {
					resultHandler.doResult(null, new MyError(ErrorCode.Error, error.toString()));
				}
			}
			
		});
	}
	
	/**
	 * user must not be null and its five getters must return non-null strings; only non-empty
	 * fields are sent, so this call cannot set a field to an empty value.
	 */
	public static void setUserInfo(String token, User user, String captcha,
			final ResultHandler<Integer> resultHandler) {
		String url = "api/user/set_info";
		RequestParams params = new RequestParams();
		params.put("token", token);
		// A user with only nickname set sends token and nickname and nothing else.
		if(!user.getGradeid().equals("")){
			params.put("gradeid", user.getGradeid());
		}
		if(!user.getIdentity().equals("")){
			params.put("identity", user.getIdentity());
		}
		if(!user.getMobile().equals("")){
			params.put("mobile", user.getMobile());
		}
		if(!user.getScienceid().equals("")){
			params.put("scienceid", user.getScienceid());
		}
		if(!user.getNickname().equals("")){
			params.put("nickname", user.getNickname());
		}
		
		// The reply is handled like other action calls: "ret" decides the code and the result is
		// 1.
		HttpUtil.get(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String respString) {
				Logger.getLogger().d(respString.toString());
				MyError myError = new MyError(ErrorCode.Error, "error");
				try {
					String strResult = respString;
					if(strResult != null && strResult.startsWith("\uFEFF")){
						strResult = strResult.substring(1);
					}
					MyJSONObject jsonObjectResult = new MyJSONObject(new JSONObject(strResult));
					strResult = jsonObjectResult.getString("ret");
					int code = Integer.parseInt(strResult);
					ErrorCode rCode = ErrorCode.getErrorCode(code);
					if (rCode != null) {
						myError = new MyError(rCode, rCode.getMessage());
					} else {
						rCode = ErrorCode.Error;
						myError = new MyError(rCode, rCode.getMessage());
					}
				} catch (JSONException e) {
					e.printStackTrace();
					myError = new MyError(ErrorCode.Error, e.toString());
				}
				
				if(resultHandler != null){
					resultHandler.doResult(1, myError);
				}
			}
			
			public void onFailure(Throwable error) {
				Logger.getLogger().d(error.toString());
				if (resultHandler != null) {
					resultHandler.doResult(null, new MyError(ErrorCode.Error, error.toString()));
				}
			}
			
		});
	}

	/**
	 * An empty mobile or captcha leaves that key out rather than sending an empty value; both must
	 * still be non-null.
	 */
	public static void bindMobile(String token, String mobile, String captcha,
			final ResultHandler<Integer> resultHandler) {
		String url = "api/user/bind_mobile";
		RequestParams params = new RequestParams();
		params.put("token", token);
		if(!mobile.equals("")){
			params.put("mobile", mobile);
		}
		if(!captcha.equals("")){
			params.put("captcha", captcha);
		}

		HttpUtil.get(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String respString) {
				Logger.getLogger().d(respString.toString());
				MyError myError = new MyError(ErrorCode.Error, "error");
				try {
					String strResult = respString;
					if (strResult != null && strResult.startsWith("\uFEFF")) {
						strResult = strResult.substring(1);
					}
					MyJSONObject jsonObjectResult = new MyJSONObject(
							new JSONObject(strResult));
					strResult = jsonObjectResult.getString("ret");
					int code = Integer.parseInt(strResult);
					ErrorCode rCode = ErrorCode.getErrorCode(code);
					if (rCode != null) {
						myError = new MyError(rCode,
								rCode.getMessage());
					} else {
						rCode = ErrorCode.Error;
						myError = new MyError(rCode,
								rCode.getMessage());
					}
				} catch (JSONException e) {
					e.printStackTrace();
					myError = new MyError(ErrorCode.Error, e.toString());
				}

				if (resultHandler != null) {
					resultHandler.doResult(1, myError);
				}
			}
			
			public void onFailure(Throwable error) {
				Logger.getLogger().d(error.toString());
				if (resultHandler != null) {
					resultHandler.doResult(null, new MyError(ErrorCode.Error, error.toString()));
				}
			}
			
		});
	}
	
	/**
	 * Unlike bindMobile, all three keys are always sent, even when a value is empty.
	 */
	public static void unbindMobile(String token, String mobile, String captcha,
								  final ResultHandler<Integer> resultHandler) {
		String url = "api/user/unbind_mobile";
		RequestParams params = new RequestParams();
		params.put("token", token);
		params.put("mobile", mobile);
		params.put("captcha", captcha);

		HttpUtil.get(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String respString) {
				Logger.getLogger().d(respString.toString());
				MyError myError = new MyError(ErrorCode.Error, "error");
				try {
					String strResult = respString;
					if (strResult != null && strResult.startsWith("\uFEFF")) {
						strResult = strResult.substring(1);
					}
					MyJSONObject jsonObjectResult = new MyJSONObject(
							new JSONObject(strResult));
					strResult = jsonObjectResult.getString("ret");
					int code = Integer.parseInt(strResult);
					ErrorCode rCode = ErrorCode.getErrorCode(code);
					if (rCode != null) {
						myError = new MyError(rCode,
								rCode.getMessage());
					} else {
						rCode = ErrorCode.Error;
						myError = new MyError(rCode,
								rCode.getMessage());
					}
				} catch (JSONException e) {
					e.printStackTrace();
					myError = new MyError(ErrorCode.Error, e.toString());
				}

				if (resultHandler != null) {
					resultHandler.doResult(1, myError);
				}
			}

			public void onFailure(Throwable error) {
				Logger.getLogger().d(error.toString());
				if (resultHandler != null) {
					resultHandler.doResult(null, new MyError(ErrorCode.Error, error.toString()));
				}
			}

		});
	}
	
	/**
	 * Sent by POST with no level parameter; the outcome is the mapped "ret" code and the result is
	 * 1.
	 */
	public static void modifyPassword(String old_password, String new_password,String token, final ResultHandler<Integer>resultHandler){
		String url = "api/user/password";
		RequestParams params = new RequestParams();
		params.put("old_password", old_password);
		params.put("new_password", new_password);
		params.put("token", token);
		HttpUtil.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String respString) {
				Logger.getLogger().d(respString.toString());
				MyError myError = new MyError(ErrorCode.Error, "error");
				try {
					String strResult = respString;
					if (strResult != null && strResult.startsWith("\uFEFF")) {
						strResult = strResult.substring(1);
					}
					MyJSONObject jsonObjectResult = new MyJSONObject(
							new JSONObject(strResult));
					strResult = jsonObjectResult.getString("ret");
					int code = Integer.parseInt(strResult);
					ErrorCode rCode = ErrorCode.getErrorCode(code);
					if (rCode != null) {
						myError = new MyError(rCode,
								rCode.getMessage());
					} else {
						rCode = ErrorCode.Error;
						myError = new MyError(rCode,
								rCode.getMessage());
					}
				} catch (JSONException e) {
					e.printStackTrace();
					myError = new MyError(ErrorCode.Error, e.toString());
				}

				if (resultHandler != null) {
					resultHandler.doResult(1, myError);
				}
			}
			
			public void onFailure(Throwable error) {
				Logger.getLogger().d(error.toString());
				if (resultHandler != null) {
					resultHandler.doResult(null, new MyError(ErrorCode.Error, error.toString()));
				}
			}
			
		});
	}

	/**
	 * Takes only a mobile number, sent under "mobile" with the level; unlike the four-argument
	 * overload, it reports 1 as the result.
	 */
	public static void sendCaptcha(String mobile,
			final ResultHandler<Integer> resultHandler) {
		String url = "api/user/send_captcha";
		RequestParams params = new RequestParams();
		params.put("level", Define.PROJECT_TARGET);
		params.put("mobile", mobile);

		HttpUtil.get(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String respString) {
				Logger.getLogger().d(respString.toString());
				MyError myError = new MyError(ErrorCode.Error, "error");
				try {
					String strResult = respString;
					if (strResult != null && strResult.startsWith("\uFEFF")) {
						strResult = strResult.substring(1);
					}
					MyJSONObject jsonObjectResult = new MyJSONObject(
							new JSONObject(strResult));
					strResult = jsonObjectResult.getString("ret");
					int code = Integer.parseInt(strResult);
					ErrorCode rCode = ErrorCode.getErrorCode(code);
					if (rCode != null) {
						myError = new MyError(rCode,
								rCode.getMessage());
					} else {
						rCode = ErrorCode.Error;
						myError = new MyError(rCode,
								rCode.getMessage());
					}
				} catch (JSONException e) {
					e.printStackTrace();
					myError = new MyError(ErrorCode.Error, e.toString());
				}

				if (resultHandler != null) {
					resultHandler.doResult(1, myError);
				}
			}
			
			public void onFailure(Throwable error) {
				Logger.getLogger().d(error.toString());
				if (resultHandler != null) {
					resultHandler.doResult(null, new MyError(ErrorCode.Error, error.toString()));
				}
			}
			
		});
	}
	
	/**
	 * Each element of "list" becomes a Filter built from the field names passed here, the grade id
	 * constant and "name".
	 */
	public static void getGrades(final ResultHandler<ArrayList<Filter>> resultHandler) {
		String url = "api/common/get_grades";
		RequestParams params = new RequestParams();
		params.put("level", Define.PROJECT_TARGET);

		HttpUtil.get(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String response) {
				Logger.getLogger().d(response.toString());
				MyError myError = new MyError(ErrorCode.Error, "error");
				ArrayList<Filter> result = null;
				boolean isOK = false;
				try {
					MyJSONObject jsonObjectResult = new MyJSONObject(new JSONObject(response));
					JSONArray jsonArray = jsonObjectResult.getJSONArray("list");
					// An empty grade list is reported as an error with a null result.
					if (jsonArray != null && jsonArray.length() > 0) {
						result = Filter.jsonArray2ModelList(jsonArray, Filter.FIELD_NAME_GRADEID, "name", Filter.FIELD_NAME_GRADEID);
						if (result != null) {
							isOK = true;
						}
					}

					if (isOK) {
						myError = new MyError(ErrorCode.OK, "ok");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					myError = new MyError(ErrorCode.Error, e.toString());
				}

				if (resultHandler != null) {
					resultHandler.doResult(result, myError);
				}
			}

			@Override
			public void onFailure(Throwable error) {
				Logger.getLogger().d(error.toString());
				MyError myError = new MyError(ErrorCode.Error, error.toString());

				if (resultHandler != null) {
					resultHandler.doResult(null, myError);
				}
			}
		});
	}
	
	/**
	 * An empty token leaves the key out, while content is always sent; both must be non-null.
	 */
	public static void feedback(String content, String token, final ResultHandler<Integer> resultHandler) {
		String url = "api/user/feedback";
		RequestParams params = new RequestParams();
		params.put("content", content);
		if(!token.equals("")){
			params.put("token", token);
		}

		HttpUtil.get(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String respString) {
				Logger.getLogger().d(respString.toString());
				MyError myError = new MyError(ErrorCode.Error, "error");
				try {
					String strResult = respString;
					if (strResult != null && strResult.startsWith("\uFEFF")) {
						strResult = strResult.substring(1);
					}
					MyJSONObject jsonObjectResult = new MyJSONObject(
							new JSONObject(strResult));
					strResult = jsonObjectResult.getString("ret");
					int code = Integer.parseInt(strResult);
					ErrorCode rCode = ErrorCode.getErrorCode(code);
					if (rCode != null) {
						myError = new MyError(rCode,
								rCode.getMessage());
					} else {
						rCode = ErrorCode.Error;
						myError = new MyError(rCode,
								rCode.getMessage());
					}
				} catch (JSONException e) {
					e.printStackTrace();
					myError = new MyError(ErrorCode.Error, e.toString());
				}

				if (resultHandler != null) {
					resultHandler.doResult(1, myError);
				}
			}
			
			public void onFailure(Throwable error) {
				Logger.getLogger().d(error.toString());
				if (resultHandler != null) {
					resultHandler.doResult(null, new MyError(ErrorCode.Error, error.toString()));
				}
			}
			
		});
	}
	
	/**
	 * token is always sent, while subjectid and type are added only when non-empty; page and count
	 * travel as decimal strings.
	 */
	public static void getQuestionList(String token, String subjectid, String type, int page, int count, final ResultHandler<ArrayList<Question>> resultHandler) {
		String url = "api/ask/get_suggestion_list";
		RequestParams params = new RequestParams();
	
		params.put("page", page+"");
		params.put("level", Define.PROJECT_TARGET);
		params.put("token", token);
		if(!subjectid.equals("")){
			params.put("subjectid", subjectid);
		}
		if(!type.equals("")){
			params.put("type", type);
		}
		params.put("count", count+"");
		HttpUtil.get(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String response) {
				Logger.getLogger().d(response.toString());
				MyError myError = new MyError(ErrorCode.Error, "error");
				ArrayList<Question> result = null;
				boolean isOK = false;
				try {
					MyJSONObject jsonObjectResult = new MyJSONObject(new JSONObject(response));
					JSONArray jsonArray = jsonObjectResult.getJSONArray("list");
					// An empty page of questions here is an error with a null result, unlike
					// getMyQuestionList, which accepts an empty array.
					if (jsonArray != null && jsonArray.length() > 0) {
						result = Question.jsonArray2ModelList(jsonArray);
						if (result != null) {
							isOK = true;
						}
					}

					if (isOK) {
						myError = new MyError(ErrorCode.OK, "ok");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					myError = new MyError(ErrorCode.Error, e.toString());
				}

				if (resultHandler != null) {
					resultHandler.doResult(result, myError);
				}
			}

			@Override
			public void onFailure(Throwable error) {
				Logger.getLogger().d(error.toString());
				MyError myError = new MyError(ErrorCode.Error, error.toString());

				if (resultHandler != null) {
					resultHandler.doResult(null, myError);
				}
			}
		});
	}
	
	/**
	 * Lists the questions tied to the given token; type is optional and left out when empty.
	 */
	public static void getMyQuestionList(String token, String type, int page, int count, final ResultHandler<ArrayList<Question>> resultHandler){
		String url = "api/ask/get_my_list";
		RequestParams params = new RequestParams();
	
		params.put("page", page+"");
		params.put("level", Define.PROJECT_TARGET);
		params.put("token", token);
		params.put("count", count+"");
		if(!type.equals("")){
			params.put("type", type);
		}
		
		HttpUtil.get(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String response) {
				Logger.getLogger().d(response.toString());
				MyError myError = new MyError(ErrorCode.Error, "error");
				ArrayList<Question> result = null;
				boolean isOK = false;
				try {
					MyJSONObject jsonObjectResult = new MyJSONObject(new JSONObject(response));
					JSONArray jsonArray = jsonObjectResult.getJSONArray("list");
					// An empty list is a reply too: only a reply with no list fails.
					if (jsonArray != null) {
						result = Question.jsonArray2ModelList(jsonArray);
						if (result != null) {
							isOK = true;
						}
					}

					if (isOK) {
						myError = new MyError(ErrorCode.OK, "ok");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					myError = new MyError(ErrorCode.Error, e.toString());
				}

				if (resultHandler != null) {
					resultHandler.doResult(result, myError);
				}
			}

			@Override
			public void onFailure(Throwable error) {
				Logger.getLogger().d(error.toString());
				MyError myError = new MyError(ErrorCode.Error, error.toString());

				if (resultHandler != null) {
					resultHandler.doResult(null, myError);
				}
			}
		});
	}
	
	/**
	 * imagePath must not be null; a path that is empty or names no existing file is skipped, and
	 * the question is still posted without an image.
	 */
	public static void postQuestion(String token, String subjectid, String content, String imagePath, final ResultHandler<Integer> resultHandler){
		String url = "api/ask/publish";
		RequestParams params = new RequestParams();
		params.put("level", Define.PROJECT_TARGET);
		params.put("token", token);
		// subjectid and content are sent only when non-empty.
		if(!subjectid.equals("")){
			params.put("subjectid", subjectid);
		}
		if(!content.equals("")){
			params.put("content", content);
		}
		if(!imagePath.equals("") && new File(imagePath).exists()){
			// The file itself is uploaded, as submitQuestion does.
			try {
				params.put("image", new File(imagePath));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

		HttpUtil.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String respString) {
				Logger.getLogger().d(respString.toString());
				MyError myError = new MyError(ErrorCode.Error, "error");
				try {
					String strResult = respString;
					if(strResult != null && strResult.startsWith("\uFEFF")){
						strResult = strResult.substring(1);
					}
					MyJSONObject jsonObjectResult = new MyJSONObject(new JSONObject(strResult));
					strResult = jsonObjectResult.getString("ret");
					int code = Integer.parseInt(strResult);
					ErrorCode rCode = ErrorCode.getErrorCode(code);
					if (rCode != null) {
						myError = new MyError(rCode, rCode.getMessage());
					} else {
						rCode = ErrorCode.Error;
						myError = new MyError(rCode, rCode.getMessage());
					}
				} catch (JSONException e) {
					e.printStackTrace();
					myError = new MyError(ErrorCode.Error, e.toString());
				}
				
				if(resultHandler != null){
					resultHandler.doResult(1, myError);
				}
			}
			
			public void onFailure(Throwable error) {
				Logger.getLogger().d(error.toString());
				MyError myError = new MyError(ErrorCode.Error, error.toString());

				if (resultHandler != null) {
					resultHandler.doResult(null, myError);
				}
			}
		});
	}

	/**
	 * Sends the token and askid; the reply is both the question and the status.
	 */
	public static void getQuestionDetail(String token,
			String askid,
			final ResultHandler<Question> resultHandler) {
		String url = "api/ask/get_detail";
		RequestParams params = new RequestParams();
		params.put("level", Define.PROJECT_TARGET);
		params.put("token", token);
		params.put("askid", askid);
		HttpUtil.get(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String respString) {
				Logger.getLogger().d(respString.toString());
				MyError myError = new MyError(ErrorCode.Error, "error");
				Question question = null;
				try {
					String strResult = respString;
					if (strResult != null && strResult.startsWith("\uFEFF")) {
						strResult = strResult.substring(1);
					}
					JSONObject json = new JSONObject(strResult);
					MyJSONObject jsonObjectResult = new MyJSONObject(json);
					// The question is parsed before "ret" is read, so it still reaches the handler
					// if reading ret throws afterward, with the error then holding the exception
					// text.
					question = Question.jsonObject2Model(json);
					strResult = jsonObjectResult.getString("ret");
					int code = Integer.parseInt(strResult);
					ErrorCode rCode = ErrorCode.getErrorCode(code);
					if (rCode != null) {
						myError = new MyError(rCode, rCode.getMessage());
					} else {
						rCode = ErrorCode.Error;
						myError = new MyError(rCode, rCode.getMessage());
					}
				} catch (JSONException e) {
					e.printStackTrace();
					myError = new MyError(ErrorCode.Error, e.toString());
				}

				if (resultHandler != null) {
					resultHandler.doResult(question, myError);
				}
			}

			public void onFailure(Throwable error) {
				Logger.getLogger().d(error.toString());
				MyError myError = new MyError(ErrorCode.Error, error.toString());

				if (resultHandler != null) {
					resultHandler.doResult(null, myError);
				}
			}
		});
	}

	/**
	 * Posts to the same endpoint as postQuestion but takes a File and a type; content is always
	 * sent, even when empty.
	 */
	public static void submitQuestion(String token, String content, String type, String subjectid, File imageFile, final ResultHandler<Integer> resultHandler) {
		String url = "api/ask/publish";
		RequestParams params = new RequestParams();
		params.put("level", Define.PROJECT_TARGET);
		params.put("token", token);
		params.put("content", content);
		if(!type.equals("")){
			params.put("type", type);
		}
		if(!subjectid.equals("")){
			params.put("subjectid", subjectid);
		}
		// A null imageFile sends the question with no image; a file that cannot be opened is also
		// left out.
		if(null != imageFile){
			try {
				params.put("image", imageFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

		HttpUtil.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String respString) {
				Logger.getLogger().d(respString.toString());
				MyError myError = new MyError(ErrorCode.Error, "error");
				try {
					// The body is parsed as received, with no byte order mark removal.
					MyJSONObject jsonObjectResult = new MyJSONObject(new JSONObject(respString));
					String strResult = jsonObjectResult.getString("ret");
					int code = Integer.parseInt(strResult);
					ErrorCode rCode = ErrorCode.getErrorCode(code);
					if (rCode != null) {
						myError = new MyError(rCode, rCode.getMessage());
					} else {
						rCode = ErrorCode.Error;
						myError = new MyError(rCode, rCode.getMessage());
					}
				} catch (JSONException e) {
					e.printStackTrace();
					myError = new MyError(ErrorCode.Error, e.toString());
				}
				
				if(resultHandler != null){
					resultHandler.doResult(1, myError);
				}
			}
			
			public void onFailure(Throwable error) {
				Logger.getLogger().d(error.toString());
				if (resultHandler != null) {
					resultHandler.doResult(null, new MyError(ErrorCode.Error, error.toString()));
				}
			}
			
		});
	}
	
	/**
	 * Sends the email and device id with the level; the result is 1 for any reply, and the mapped
	 * "ret" code is the outcome.
	 */
	public static void forgotPassword(String email, String deviceId, final ResultHandler<Integer> resultHandler) {
		String url = "api/user/forgot";
		RequestParams params = new RequestParams();
		params.put("email", email);
		params.put("device_Id", deviceId);
		params.put("level", Define.PROJECT_TARGET);

		HttpUtil.get(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String respString) {
				Logger.getLogger().d(respString.toString());
				MyError err = new MyError(ErrorCode.Error, "error");
				try {
					MyJSONObject jsonObjectResult = new MyJSONObject(new JSONObject(respString));
					String strResult = jsonObjectResult.getString("ret");
					int code = Integer.parseInt(strResult);
					ErrorCode rCode = ErrorCode.getErrorCode(code);
					if (rCode != null) {
						err = new MyError(rCode, rCode.getMessage());
					} else {
						rCode = ErrorCode.Error;
						err = new MyError(rCode, rCode.getMessage());
					}
				} catch (JSONException e) {
					e.printStackTrace();
					err = new MyError(ErrorCode.Error, e.toString());
				}

				if (resultHandler != null) {
					resultHandler.doResult(1, err);
				}
			}
			
			public void onFailure(Throwable error) {
				Logger.getLogger().d(error.toString());
				MyError err = new MyError(ErrorCode.Error, error.toString());

				if (resultHandler != null) {
					resultHandler.doResult(null, err);
				}
			}
		});
	}
	
	/**
	 * A null imageFile sends the request with no image at all, and a file that cannot be opened is
	 * left out the same way.
	 */
	public static void uploadAvatar(String token, File imageFile, final ResultHandler<Integer> resultHandler) {
		String url = "api/user/upload_avatar";
		RequestParams params = new RequestParams();
		params.put("level", Define.PROJECT_TARGET);
		params.put("token", token);
		try {
			if(imageFile != null)
				params.put("image", imageFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		HttpUtil.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String respString) {
				Logger.getLogger().d(respString.toString());
				MyError myError = new MyError(ErrorCode.Error, "error");
				try {
					String strResult = respString;
					if(strResult != null && strResult.startsWith("\uFEFF")){
						strResult = strResult.substring(1);
					}
					MyJSONObject jsonObjectResult = new MyJSONObject(new JSONObject(strResult));
					strResult = jsonObjectResult.getString("ret");
					int code = Integer.parseInt(strResult);
					ErrorCode rCode = ErrorCode.getErrorCode(code);
					if (rCode != null) {
						myError = new MyError(rCode, rCode.getMessage());
					} else {
						rCode = ErrorCode.Error;
						myError = new MyError(rCode, rCode.getMessage());
					}
				} catch (JSONException e) {
					e.printStackTrace();
					myError = new MyError(ErrorCode.Error, e.toString());
				}
				if(resultHandler != null){
					resultHandler.doResult(1, myError);
				}
			}
			
			public void onFailure(Throwable error) {
				Logger.getLogger().d(error.toString());
				if (resultHandler != null) {
					resultHandler.doResult(null, new MyError(ErrorCode.Error, error.toString()));
				}
			}
			
		});
	}
	
	/**
	 * Reports today's gold count as the result; the error still comes from "ret".
	 */
	public static void getTodayGold(String token, final ResultHandler<Integer> resultHandler) {
		String url = "api/user/get_today_gold";
		RequestParams params = new RequestParams();
		params.put("level", Define.PROJECT_TARGET);
		params.put("token", token);

		HttpUtil.get(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String respString) {
				Logger.getLogger().d(respString.toString());
				MyError myError = new MyError(ErrorCode.Error, "error");
				// Starts at 0 so that a reply that fails before "gold" is read still passes 0, not
				// null.
				int goldcount = 0;
				try {
					String strResult = respString;
					if(strResult != null && strResult.startsWith("\uFEFF")){
						strResult = strResult.substring(1);
					}
					MyJSONObject jsonObjectResult = new MyJSONObject(new JSONObject(strResult));
					strResult = jsonObjectResult.getString("ret");
					int code = Integer.parseInt(strResult);
					ErrorCode rCode = ErrorCode.getErrorCode(code);
					if (rCode != null) {
						myError = new MyError(rCode, rCode.getMessage());
					} else {
						rCode = ErrorCode.Error;
						myError = new MyError(rCode, rCode.getMessage());
					}
					
					// A null or empty gold value counts as 0; "gold":"" gives 0 and "gold":"15"
					// gives 15.
					strResult = jsonObjectResult.getString("gold");
					if(strResult == null || strResult.equals(""))
						strResult = "0";
					goldcount = Integer.parseInt(strResult);
				} catch (JSONException e) {
					e.printStackTrace();
					myError = new MyError(ErrorCode.Error, e.toString());
				}
				
				if(resultHandler != null){
					// The count is passed whatever ret said; only a transport failure gives a null
					// result.
					resultHandler.doResult(goldcount, myError);
				}
			}
			
			// Network failure yields a null result here, so callers must not unbox it without
			// checking the error code first.
			public void onFailure(Throwable error) {
				Logger.getLogger().d(error.toString());
				if (resultHandler != null) {
					resultHandler.doResult(null, new MyError(ErrorCode.Error, error.toString()));
				}
			}
			
		});
	}
}
