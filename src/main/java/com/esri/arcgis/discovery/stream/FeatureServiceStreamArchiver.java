/*
 * Buffers outgoing feature JSON per track and writes it to a feature service from a background
 * daemon thread. archive() puts each message in the active map under its track id, so a newer
 * message replaces an older one for the same track until the next drain. On each pass the worker
 * swaps the active and archive maps under the lock. It then sends the archive map's contents in
 * JSON array batches and asks the writer to remove aged features.
 */
package com.esri.arcgis.discovery.stream;

import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.ges.core.http.GeoEventHttpClientService;
import com.esri.ges.manager.datastore.agsconnection.ArcGISServerConnection;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FeatureServiceStreamArchiver implements StreamArchiver {
	private static final int MAX_FEATURES_PER_TRANSACTION = 100;
	private static final String GEP_REFERRER = "GEP";

	Map<String, String> activeMap = new HashMap<String, String>();
	Map<String, String> archiveMap = new HashMap<String, String>();
	Lock mapLock = new ReentrantLock();

	WorkerThread workerThread;
	FeatureWriter writer = null;

	private int updateInterval;
	private int maximumFeatureAgeMinutes = 0;
	/**
	 * Counts archive calls since the last drain, including calls that replaced a track's earlier
	 * message, so it can exceed the number of buffered entries.
	 */
	private volatile int backlog;

	class WorkerThread extends Thread {

		@Override
		public void run() {
			while (true) {
				drainQueue();
				try {
					Thread.sleep(updateInterval);
				} catch (InterruptedException e) {
					// just continue;
				}
			}
		}
	}

	public FeatureServiceStreamArchiver(ArcGISServerConnection agsConnection, GeoEventHttpClientService httpService,
			String url, String trackIDField, String timeStampField, int updateInterval, int maximumFeatureAgeMinutes)
			throws IOException {
		// The interval arrives in seconds, and anything outside 1 to 86400 falls back to 30. It is
		// stored in milliseconds, so 30 becomes 30000.
		if ((updateInterval <= 0) || (updateInterval > 60 * 60 * 24)) {
			updateInterval = 30; // Default to updating every 30 seconds
		}

		if (maximumFeatureAgeMinutes <= 0) {
			maximumFeatureAgeMinutes = 0;
		}

		this.updateInterval = (updateInterval * 1000);
		this.maximumFeatureAgeMinutes = maximumFeatureAgeMinutes;

		this.writer = new FeatureWriter(agsConnection, url, trackIDField, timeStampField, httpService);

		workerThread = new WorkerThread();
		workerThread.setDaemon(true);
		workerThread.start();
	}

	@Override
	public boolean archive(String message, String trackID) {
		mapLock.lock();
		try {
			this.activeMap.put(trackID, message);
			backlog++;
		} finally {
			mapLock.unlock();
		}

		return true;
	}

	public void drainQueue() {
		mapLock.lock();
		try {
			Map<String, String> temp = activeMap;
			activeMap = archiveMap;
			archiveMap = temp;
			backlog = 0;
		} finally {
			mapLock.unlock();
		}

		// archive() writes only the active map, so the swapped-out map is read here without the
		// lock. Batches close at MAX_FEATURES_PER_TRANSACTION, so 250 buffered messages go out as
		// arrays of 100, 100 and 50.
		if (!archiveMap.isEmpty()) {

			Iterator<String> values = archiveMap.values().iterator();
			int messageCount = 0;

			StringBuilder builder = new StringBuilder();

			builder.append("[");

			while (values.hasNext()) {

				if (messageCount >= MAX_FEATURES_PER_TRANSACTION) {
					builder.append("]");
					writer.writeToFeatureService(builder.toString());

					builder.setLength(0);
					builder.append("[");
					messageCount = 0;
				}

				if (messageCount > 0) {
					builder.append(",");
				}

				builder.append(values.next());
				messageCount++;

			}
			builder.append("]");
			writer.writeToFeatureService(builder.toString());
			archiveMap.clear();
		}

		// Runs on every pass, even when nothing was buffered.
		writer.removeFeaturesOlderThan(maximumFeatureAgeMinutes);

	}

	@SuppressWarnings("unused")
	private String getLocalAdminSuperUserToken() {

		String superUserToken = null;
		try {
			superUserToken = AdminTokenUtil.generateAdminToken(ConfigStoreFactory.getConfigStore(), GEP_REFERRER);

		} catch (Exception exp) {
			// Do nothing
		}

		return superUserToken;
	}

	@Override
	public int getBacklog() {
		return backlog;
	}

}
