/*
 * Interprets the server's reply to a customer-record fetch and stores the records it carries.
 * processResponse reads the envelope's error code and, on code 0, passes the "data" array through
 * CustomerRecordResponseFactory.parseRecords into saveCustomers. The Result it returns tells the
 * caller whether the fetch counted as a success and whether fetching should stop. The database
 * methods are synchronized on the instance, and each opens its own CustomerRecordDaoImpl and
 * closes it in finally, so no connection is held between calls.
 */
package com.garlarex.location.mwmapplib.customer;

import android.content.Context;

import com.garlarex.location.mwmapplib.customer.db.CustomerRecordDaoImpl;
import com.garlarex.location.mwmapplib.customer.model.CustomerRecord;
import com.garlarex.location.mwmapplib.util.ErrorCode;
import com.garlarex.location.mwmapplib.util.Logger;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerRecordUtil {

	private static final String LOG_TAG = "CustomerRecordUtil ";
	private Context context;

	/**
	 * Immutable pair of outcomes. In processResponse a success is always paired with stopping,
	 * while a failure may either stop or allow another fetch.
	 */
	public static class Result {

		private boolean success;
		private boolean stopFetch;

		public Result(boolean success, boolean stopFetch) {
			this.success = success;
			this.stopFetch = stopFetch;
		}

		public boolean getSuccess() {
			return success;
		}

		public boolean getStopFetch() {
			return stopFetch;
		}
	}

	public CustomerRecordUtil(Context context) {
		this.context = context;
	}

	/**
	 * Null input or malformed JSON gives success false and stopFetch false. Codes 0 and 27 are
	 * tested before the ErrorCode lookup; 0 succeeds only when the records are stored.
	 */
	public Result processResponse(String str) {
		boolean success = false;
		boolean stopFetch = false;
		if (str != null) {
			try {
				JSONObject jsonObject = new JSONObject(str);
				int errorCode = jsonObject.getInt("errorcode");
				if (errorCode == 0) {
					String data = jsonObject.getString("data");
					success = saveCustomers(CustomerRecordResponseFactory
							.parseRecords(data));
					// Fetching stops once code 0 arrives even when storing failed, so a failed
					// save is reported through success alone.
					stopFetch = true;
				} else if (errorCode == 27) {
					Logger.error(
							"{} No new/changed task found for the resource. Stopping fetch service",
							LOG_TAG);
					success = true;
					stopFetch = true;
				} else if (ErrorCode.fromCode(errorCode) != null) {
					Logger.error("{} invalid security token received", LOG_TAG);
					success = false;
					stopFetch = true;
				} else {
					// Unrecognised codes fail but leave stopFetch false, so the caller may fetch
					// again. A reply with no "errormessage" key throws here and lands in the catch
					// with the same false, false outcome.
					Logger.error(
							"{} Error getting customer list from server. Error Message: {} ",
							LOG_TAG, jsonObject.getString("errormessage"));
					success = false;
					stopFetch = false;
				}
			} catch (JSONException e) {
				Logger.error(
						"{} Error parsing customer list response from server. Cause: {}",
						LOG_TAG, e.getMessage());
			}
		} else {
			Logger.error("{} {}", LOG_TAG, "No response from server");
		}
		return new Result(success, stopFetch);
	}

	/**
	 * Succeeds when the DAO opens without throwing. The DAO is closed in finally whether or not
	 * open succeeded.
	 */
	public synchronized boolean initDatabase() {
		boolean success = false;
		CustomerRecordDaoImpl dao = null;
		try {
			dao = new CustomerRecordDaoImpl(this.context);
			dao.open();
			success = true;
		} catch (Exception e) {
			Logger.error("{} Error occured while creating database. Cause {} ",
					LOG_TAG, e.getMessage());
		} finally {
			if (dao != null) {
				dao.close();
			}
		}
		return success;
	}

	/**
	 * The result is whatever insertCustomerRecords reports. Any exception while opening or
	 * inserting is logged and gives false.
	 */
	public synchronized boolean saveCustomers(List<CustomerRecord> list) {
		boolean success = false;
		CustomerRecordDaoImpl dao = null;
		try {
			dao = new CustomerRecordDaoImpl(this.context);
			dao.open();
			success = dao.insertCustomerRecords(list);
		} catch (Exception e) {
			Logger.error("{} Error occured while inserting tasks. Cause {} ",
					LOG_TAG, e.getMessage());
		} finally {
			if (dao != null) {
				dao.close();
			}
		}
		return success;
	}

}
