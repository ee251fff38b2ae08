/*
 * Holds one shared in-memory waterway network of profiles, structures, junctions, fairways and
 * managed objects, filled from a file by a background AsyncTask that the constructor starts.
 * Callers reach it through the static factory methods, which share a single instance; until
 * isLoading turns false the lists may still be growing on the worker thread. Package-private add
 * methods build the graph: structures go into both the structure list and the object list, and
 * each fairway is registered with both of its junctions. After parsing, points are built for every
 * fairway and the optional Handler is notified on success.
 */
package waterway;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import app.actcode.ActCodeStore;
import app.util.Accumulator;
import app.util.Cursor2;
import app.core.DbVersion;
import app.core.ErrorCode;
import app.core.GeoUtils;
import app.core.GeometryUtils;
import app.core.LatLng;
import app.core.Vec3;
import app.map.GeodeticCalibration;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.UUID;

public class WaterwayNetwork {
	/**
	 * The three known file versions; the loader compares the file's version against these to
	 * reject it or pick a parser.
	 */
	private static final DbVersion VERSION_1 = new DbVersion(1, 0, 0,  1);
	private static final DbVersion VERSION_2 = new DbVersion(2, 0, 0,  1);
	private static final DbVersion VERSION_3 = new DbVersion(3, 0, 0,  1);
	
	private ArrayList<AreaInfo> profiles;
	private ArrayList<StructureChain> reservoirs;
	private ArrayList<StructureInfo> structures;
	private ArrayList<Junction> junctions;
	private ArrayList<Fairway> pipes;
	/**
	 * Every structure created by the add methods lands here as well as in structures, and findNode
	 * returns indices into this list.
	 */
	private ArrayList<ManagedArea> objects;
	/**
	 * Cleared by the loader's callbacks, which AsyncTask runs on the main thread, and read without
	 * locking by isLoading and cancelLoading.
	 */
	private boolean loading;
	private NetworkLoader loader;

	private static WaterwayNetwork instance = null;
	/**
	 * May be null, as createFromContext passes, in which case no completion message is sent.
	 */
	private Handler handler;

	/**
	 * Result of findNearestPipe: the closest fairway, the distance along it at the closest point,
	 * and the distance from the query point; pipe stays null when no segment was measured.
	 */
	public class NearestPipe {
		public Fairway pipe;
		public double offset;
		public double distance;
	}
	
	private WaterwayNetwork(String file, Handler h) {
		handler = h;
		profiles = new ArrayList<AreaInfo>();
		reservoirs = new ArrayList<StructureChain>();
		structures = new ArrayList<StructureInfo>();
		junctions = new ArrayList<Junction>();
		pipes = new ArrayList<Fairway>();
		objects = new ArrayList<ManagedArea>();
		// The flag is true while loading is under way and is cleared when the loader finishes or
		// is cancelled, so isLoading reads true until the data is ready.
		loading = true;
		// Loading starts inside the constructor, so the background task may already be running
		// before any factory method returns.
		startLoading(file);
	}

	/**
	 * Returns the shared instance, or null if none was created yet; it never starts a load.
	 */
	public synchronized static WaterwayNetwork getInstance() {
		return instance;
	}

	/**
	 * Lazily creates the shared instance from the storage path with no handler; later calls return
	 * the existing one whatever context is given.
	 */
	public synchronized static WaterwayNetwork createFromContext(Context context) {
		if (instance == null) {
			String filePath = ActCodeStore.getInstance().getStoragePath(context, true);
			instance = new WaterwayNetwork(filePath, null);
		}
		return instance;
	}

	/**
	 * Like createFromContext but with an explicit path and handler, both ignored once an instance
	 * exists.
	 */
	public synchronized static WaterwayNetwork createIfAbsent(String filePath, Handler handler) {
		if (instance == null) {
			instance = new WaterwayNetwork(filePath, handler);
		}
		return instance;
	}

	private void startLoading(String file) {
		loader = new NetworkLoader(this, file);
		// Runs on the shared thread pool rather than the serial default executor, so it can run
		// alongside other AsyncTasks.
		loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Always builds a new network and starts a fresh load, replacing the shared reference without
	 * touching the previous instance or its loader.
	 */
	public synchronized static WaterwayNetwork replaceInstance(String filePath, Handler h) {
		instance = new WaterwayNetwork(filePath, h);
		return instance;
	}

	public AreaInfo getProfile(int index) {
		return profiles.get(index);
	}

	public int getProfileCount() {
		return profiles.size();
	}

	public Junction getJunction(int index) {
		return junctions.get(index);
	}

	public int getJunctionCount() {
		return junctions.size();
	}

	public Fairway getPipe(int index) {
		return pipes.get(index);
	}

	public int getPipeCount() {
		return pipes.size();
	}

	public ManagedArea getObject(int index) {
		return objects.get(index);
	}

	public int getObjectCount() {
		return objects.size();
	}

	public boolean isLoading() {
		return loading;
	}

	public void setHandler(Handler h) {
		this.handler = h;
	}

	/**
	 * Cancelling interrupts the worker; the fairway loop in doInBackground stops at its next
	 * isCancelled check and onCancelled clears the loading flag.
	 */
	public void cancelLoading() {
		if (loading) {
			loader.cancel(true);
		}
	}

	AreaInfo addProfile(String name, String legendName, String adminName, String supDistrict,
			String tel, String fax, String email, ManagedArea.ManagedAreaOwner owner, String website,
			String managerName, String managerPhone) {
		AreaInfo p = new AreaInfo(name, legendName, adminName, supDistrict, tel, fax, email, owner,
				website, managerName, managerPhone);
		profiles.add(p);
		return p;
	}

	Barrier addStructure(UUID id, int profileID, String name, String vhf, Vec3 position,
			Fairway pipe, double d, Boolean physical, AreaInfo area, String infoLink,
			String managerName, int managerID, String riverKm, String canton, String hours,
			String vhfDigital, boolean daily, Barrier.BarrierType barrierType) {

		Barrier s = new Barrier(this, id, profileID, name, vhf, position, pipe, d, physical, area, infoLink,
				managerName, managerID, riverKm, canton, hours, vhfDigital, daily, barrierType);
		// Kept in both lists so the barrier is reachable as a structure and through findNode on
		// objects.
		structures.add(s);
		objects.add(s);
		return s;
	}

	Bridge addPumpStation(UUID id, int profileID, String name, String vhf, Vec3 position,
			Fairway pipe, double d, boolean physical, AreaInfo area, String infoLink,
			String managerName, int managerID, String riverKm, String canton, String hours,
			String vhfDigital, String depthDate, TimeMatch.OperationType operationType,
			ArrayList<DailySchedule> operationTimes, ArrayList<OperationPeriod> operationDates,
			boolean verticalLift) {

		Bridge s = new Bridge(this, id, profileID, name, vhf, position, pipe, d, physical, area, infoLink,
				managerName, managerID, riverKm, canton, hours, vhfDigital, depthDate, operationType,
				operationTimes, operationDates, verticalLift);
		structures.add(s);
		objects.add(s);
		return s;
	}

	/**
	 * Reservoir chains go only into their own list, never into structures or objects.
	 */
	StructureChain addReservoir(UUID id, String name, boolean bridge) {
		StructureChain s = new StructureChain(id, name, bridge);
		reservoirs.add(s);
		return s;
	}

	FixedStructure addSpillway(UUID id, int profileID, String name, String vhf, Vec3 position,
			Fairway pipe, double d, boolean physical, AreaInfo area, String infoLink,
			String managerName, int managerID, String riverKm, String canton, String hours,
			String vhfDigital, FixedStructure.StructureType type) {

		FixedStructure s = new FixedStructure(this, id, profileID, name, vhf, position, pipe, d, physical, area,
				infoLink, managerName, managerID, riverKm, canton, hours, vhfDigital, type);
		structures.add(s);
		objects.add(s);
		return s;
	}

	Lock2 addLock(UUID id, int profileID, String name, String vhf, Vec3 position,
			Fairway pipe, double d, boolean physical, AreaInfo area, String infoLink,
			String managerName, int managerID, String riverKm, String canton, String hours,
			String vhfDigital, String depthDate, TimeMatch.OperationType operationType,
			ArrayList<DailySchedule> operationTimes, ArrayList<OperationPeriod> operationDates,
			float lockdepth, boolean bypassable) {

		Lock2 s = new Lock2(this, id, profileID, name, vhf, position, pipe, d, physical, area, infoLink,
				managerName, managerID, riverKm, canton, hours, vhfDigital, depthDate, operationType,
				operationTimes, operationDates, lockdepth, bypassable);
		structures.add(s);
		objects.add(s);
		return s;
	}

	Junction addJunction(UUID id, int profileID, Vec3 p) {
		Junction j = new Junction(id, profileID, p);
		junctions.add(j);
		return j;
	}

	NonPhysicalBarrier addPump(UUID id, int profileID, String name, String vhf, Vec3 position,
			Fairway pipe, double d, boolean physical, AreaInfo area, String infoLink,
			String managerName, int managerID, String riverKm, String canton, String hours,
			String vhfDigital, String depthDate, TimeMatch.OperationType operationType,
			ArrayList<DailySchedule> operationTimes, ArrayList<OperationPeriod> operationDates,
			NonPhysicalBarrier.OneWayMode oneWayMode) {

		NonPhysicalBarrier s = new NonPhysicalBarrier(this, id, profileID, name, vhf, position, pipe, d,
				physical, area, infoLink, managerName, managerID, riverKm, canton, hours, vhfDigital, depthDate,
				operationType, operationTimes, operationDates, oneWayMode);
		objects.add(s);
		structures.add(s);
		return s;
	}

	/**
	 * Registers the new fairway with both end junctions; if j1 and j2 are the same junction it is
	 * added to that junction twice.
	 */
	Fairway addPipe(UUID id, int profileID, Junction j1, Junction j2, Vec3 position, double w, double l,
			String labelName, RegionMasks.Region2 region) {
		Fairway p = new Fairway(id, profileID, j1, j2, position, w, l, labelName, region);
		pipes.add(p);
		j1.addPipe(p);
		j2.addPipe(p);
		return p;
	}

	ShipTunnel addValve(UUID id, int profileID, String name, String vhf, Vec3 position,
			Fairway pipe, double d, boolean physical, AreaInfo area, String infoLink,
			String managerName, int managerID, String riverKm, String canton, String hours,
			String vhfDigital, String depthDate, TimeMatch.OperationType operationType,
			ArrayList<DailySchedule> operationTimes, ArrayList<OperationPeriod> operationDates) {

		ShipTunnel s = new ShipTunnel(this, id, profileID, name, vhf, position, pipe, d, physical, area,
				infoLink, managerName, managerID, riverKm, canton, hours, vhfDigital, depthDate, operationType,
				operationTimes, operationDates);
		objects.add(s);
		structures.add(s);
		return s;
	}

	/**
	 * Linear scan returning the first profile with the same owner and an equal name, or -1 when
	 * none matches.
	 */
	public int indexOfProfile(ManagedArea.ManagedAreaOwner managedAreaOwner, String name) {
		for (int i = 0; i < profiles.size(); ++i) {
			if (profiles.get(i).owner == managedAreaOwner && profiles.get(i).name.equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Scans every fairway, skipping those whose origin lies farther than its width plus the best
	 * distance so far, then measures each segment between consecutive nodes.
	 */
	public NearestPipe findNearestPipe(LatLng value) {
		NearestPipe nearest = new NearestPipe();
		nearest.pipe = null;
		nearest.offset = 0;
		// Starts far above any real distance so the first measured segment always wins and no pipe
		// is pruned before one has been measured.
		nearest.distance = 1.0e+16 * 1.0e+16;
		Vec3 pos = GeodeticCalibration.toCartesian(value);
		Accumulator a = new Accumulator();
		for (int i = pipes.size()-1; i >= 0; --i) {
			Fairway p = pipes.get(i);
			// Compares squared values to avoid a square root; the bound tightens as closer
			// segments are found, so later pipes are pruned more often.
			if (GeometryUtils.squaredDistance3D(pos, p.getOrigin()) < GeometryUtils.square(p.getWidth() + nearest.distance)) {
				// Walks the nodes from last to first, pairing each node pca with the node after
				// it, pcb.
				DistanceNode pcb = p.getNode(p.getNodeCount() - 1);
				for (int j = p.getNodeCount() - 2; j >= 0; --j) {
					DistanceNode pca = p.getNode(j);
					// The value in a after this call is the factor used to interpolate between the
					// two nodes' distances to get the offset.
					double d = GeometryUtils.segmentDistance3D(pca.getPosition(), pcb.getPosition(), pos, a);
					// Strict less-than keeps the first-found segment on ties, and since pipes are
					// scanned from the end, that favours the later pipe in the list.
					if (d < nearest.distance) {
						nearest.distance = d;
						nearest.offset = GeometryUtils.lerp(pca.getDistance(), pcb.getDistance(), a.getValue());
						nearest.pipe = p;
					}
					pcb = pca;
				}
			}
		}
		return nearest;
	}

	/**
	 * Linear search by UUID; on a match stores the index into the fairway list in cur and returns
	 * true, otherwise leaves cur unchanged.
	 */
	public boolean findPipe(UUID uuid, Cursor2 cur) {
		for (int i = 0; i < pipes.size(); ++i) {
			Fairway p = pipes.get(i);
			if (p.getUuid().compareTo(uuid) == 0) {
				cur.setIndex(i);
				return true;
			}
		}
		return false;
	}

	/**
	 * Same lookup over objects, so the index refers to the object list, not to structures.
	 */
	public boolean findNode(UUID uuid, Cursor2 cur) {
		for (int i = 0; i < objects.size(); ++i) {
			ManagedArea n = objects.get(i);
			if (n.getUuid().compareTo(uuid) == 0) {
				cur.setIndex(i);
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads the file on a worker thread and reports back through the outer network's loading flag
	 * and handler; log collects an error code, with 0 meaning no error.
	 */
	private class NetworkLoader extends AsyncTask<Void, Void, Boolean> {
		private String filePath;
		private app.core.ErrorCode log;
		private WaterwayNetwork network;

		NetworkLoader(WaterwayNetwork n, String path) {
			filePath = path;
			log = new ErrorCode(0);
			network = n;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// The header holds the 26-byte signature followed by the version int.
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(filePath);
				FileChannel fc = fis.getChannel();
				ByteBuffer buf = GeoUtils.readBuffer(fc, 30);
				if (!GeoUtils.checkSignature("Exampleco Waterway Network", buf))
				{
					log.setCode(65568);
					return false;
				}

				int hexVersion = buf.getInt();
				DbVersion version = new DbVersion(hexVersion);
				int v = version.getValue(), v1 = VERSION_1.getValue(), v2 = VERSION_2.getValue();
				// A version equal to none of the three known values is rejected only when newer
				// than version 3 or older than version 1; anything in between goes on to parser
				// selection.
				if (v != VERSION_1.getValue() && v != VERSION_2.getValue() && v != VERSION_3.getValue())
				{
					if (version.compareTo(VERSION_3) > 0) {
						log.setCode(65570);
						return false;
					}
					if (version.compareTo(VERSION_1) < 0) {
						log.setCode(65571);
						return false;
					}
				}
				try {
					// Versions up to 2 use the older parser and exactly version 3 the newer one; a
					// version between 2 and 3 that equals neither runs no parser.
					if (version.compareTo(VERSION_2) <= 0) {
						new WaterwayLoader(network, this).parse(fc, log);
					} else if (version.compareTo(VERSION_3) == 0) {
						new WaterwayReader(network, this).load(fc, log);
					}
				} catch (OutOfMemoryError e) {
					// Running out of memory discards everything parsed so far, so no half-built
					// network is kept.
					reservoirs.clear();
					structures.clear();
					junctions.clear();
					pipes.clear();
					objects.clear();
					profiles.clear();
					e.printStackTrace();
					log.setCode(6);
					return false;
				} catch (StackOverflowError e) {
					// Handled like the memory error, except that the profile list is kept.
					reservoirs.clear();
					structures.clear();
					junctions.clear();
					pipes.clear();
					objects.clear();
					e.printStackTrace();
					log.setCode(6);
					return false;
				}
				// A read error leaves a partial network, so the load is not reported as done.
				if (log.getCode() != 0) {
					return false;
				}
				// Builds each fairway's points after parsing, last to first, checking for
				// cancellation after each one so a cancel stops the work promptly.
				for (int i = network.pipes.size()-1; i >= 0; --i) {
					network.pipes.get(i).buildPoints();
					if (isCancelled()) {
						return false;
					}
				}
			} catch (FileNotFoundException e) {
				log.setCode(65536);
				return false;
			} catch (IOException e) {
				log.setCode(65541);
				return false;
			}
			finally {
				// Closing runs on every path; a failed close only sets an error code and does not
				// change the returned result.
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						log.setCode(65555);
					}
				}
			}
			return true;
		}

		/**
		 * Runs instead of onPostExecute when the task was cancelled, so the flag is cleared on
		 * that path as well.
		 */
		@Override
		protected void onCancelled(Boolean result) {
			loading = false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			loading = false;
			// The handler hears only of success; a failure just clears the flag and leaves its
			// code in log.
			if (result && handler != null) {
				Message m = Message.obtain();
				m.what = 110;
				handler.sendMessage(m);
			}
		}

		@Override
		protected void onCancelled() {
			loading = false;
		}
	}
}
