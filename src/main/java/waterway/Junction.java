/*
 * Holds one network junction: its identifier, a profile number exposed as its index, a position,
 * and the fairways that meet there, in the order they were registered.
 */
package waterway;

import app.core.Vec3;

import java.util.ArrayList;
import java.util.UUID;

public class Junction {
	private final int index;
	private final UUID id;
	private final Vec3 position;
	private ArrayList<Fairway> pipes;
	
	// Will be called by WaterwayNetwork.
	public Junction(UUID id, int profileId, Vec3 pos) {
		index = profileId;
		this.id = id;
		// Builds a new Vec3 from pos instead of keeping the caller's reference.
		position = new Vec3(pos);
		pipes = new ArrayList<Fairway>();
	}

	// Will be called by WaterwayNetwork.
	public void addPipe(Fairway p) {
		pipes.add(p);
	}
	
	public final int getIndex() {
		return index;
	}

	public final Vec3 getPosition() {
		return position;
	}

	public Fairway getPipe(int index) {
		return pipes.get(index);
	}

	public int getPipeCount() {
		return pipes.size();
	}
}
