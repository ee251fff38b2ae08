/*
 * Finds a least-cost route over a waterway network for one RouteLeg and stores the winning chain
 * of fairway passes back in that leg. computeRoute runs a label-setting search over the network's
 * junctions, whose labels sit in a doubly linked list kept sorted by cost. The search begins at
 * the leg's start side and ends at an extra target label that stands for the leg's end side. Each
 * fairway pass goes through relaxSegment, which splits it into segments. expandSegment then checks
 * point structures (bridges, locks, barriers, gates) or navigation features, and walkSpan steps
 * the search parameters point by point. The shared forward flag set in relaxSegment is read later
 * by the direction checks and by walkSpan.
 */
package app.routing;

import java.util.ArrayList;

import app.util.Accumulator;
import app.util.Accumulator2;
import app.util.Bearing;
import app.util.CancelFlag;
import app.util.Cursor2;
import waterway.Barrier;
import waterway.Bridge;
import waterway.DirectionFeature;
import waterway.Fairway;
import waterway.FairwaySegment;
import waterway.FixedStructure;
import waterway.Junction;
import waterway.LevelChecks;
import waterway.Lock2;
import waterway.ManagedArea;
import waterway.NavigationFeature;
import waterway.Placement;
import waterway.RegionMasks;
import waterway.ShippingClassFeature;
import waterway.StructureInfo;
import waterway.TimeMatch;
import waterway.VesselSizeRestriction;
import waterway.WaterwayNetwork;

/**
 * Each instance does all of its work in its constructor and is used once; the routing fields below
 * hold state that is shared between the private methods during that single search.
 */
class RouteSolver {
  /**
   * The leg being solved; commitRoute fills it with the chosen Nodes and sets its start and end
   * path nodes.
   */
  private RouteLeg state;
  private RoutePlanningTask context;
  /**
   * Taken from the leg's start side, so the search begins here; startSide holds the leg's end side
   * and is where the search finishes.
   */
  private final Endpoint endSide;
  private final Endpoint startSide;
  /**
   * Every Node created through newNode is also recorded here; the local array of the same name in
   * computeRoute shadows this field.
   */
  private ArrayList<Node> nodes;
  /**
   * True while the fairway currently being relaxed is walked toward higher distances;
   * matchesDirection and walkSpan read it after relaxSegment sets it.
   */
  private boolean forward;
  /**
   * Interpolated placement of the search start on its fairway; endBound is the same for the search
   * end. Both are filled by computeRoute.
   */
  private Placement startEdge;
  private Placement endBound;
  private final WaterwayNetwork layout;

  /**
   * The constructor cannot return the search result, so it writes it into the caller's flag.
   */
  private RouteSolver(CancelFlag success, DistanceTime startingPoint, RouteLeg leg, RoutePlanningTask context,
                      WaterwayNetwork layout) {
    forward = true;
    endBound = null;
    state = leg;
    this.context = context;

    startSide = leg.getEndSide();
    endSide = leg.getStartSide();

    nodes = new ArrayList<>();
    startEdge = null;
    this.layout = layout;

    success.set(computeRoute(startingPoint));
  }

  /**
   * Entry point; returns true only when the search reached the target label, in which case the leg
   * holds the route and startingPoint has been overwritten with the final total cost.
   */
  static boolean findRoute(DistanceTime startingPoint, RouteLeg leg, RoutePlanningTask context,
                           WaterwayNetwork layout) {
    CancelFlag flag = new CancelFlag(false);
    new RouteSolver(flag, startingPoint, leg, context, layout);

    return flag.get();
  }

  /**
   * Walks one fairway from one anchor to another, appending PathNodes to node, and returns the
   * accumulated distance. If the fairway's region mask shares no bit with the plan code, or if any
   * segment fails, it returns Float.MAX_VALUE, which the callers treat as unreachable. The from
   * anchor is advanced in place as segments complete.
   */
  private double relaxSegment(SearchParams searchParams, Bounds bounds, Node node, Anchor from, Anchor to) {
    Fairway fairway = node.getFairway();

    // Only the fairway style's region bits that the plan also allows survive the AND; zero means
    // the plan forbids this kind of fairway.
    int code = RegionMasks.regionMask(fairway.getStyle()) & context.getPlanCode();

    if (code == 0) {
      return Float.MAX_VALUE;
    }

    // Records the starting point of this pass, with no restriction code (-1), before any segment
    // is expanded.
    appendCandidate(searchParams, bounds, node, from.cost, -1);

    Cursor2 lowCursor = new Cursor2(0);
    Cursor2 highCursor = new Cursor2(0);

    // Turns the two distances into an inclusive range of segment indices, already ordered for the
    // walking direction.
    computeIndexRange(lowCursor, highCursor, fairway, from.cost, to.cost);

    int startIndex = lowCursor.getIndex();
    int endIndex = highCursor.getIndex();

    // The direction is chosen by distance. For example, going from 40 to 10 takes the else branch,
    // walks segment indices downward and sets forward to false.
    if (to.cost >= from.cost) {
      forward = true;
      FairwaySegment segment;
      Anchor toCopy;
      for (int i = startIndex; i <= endIndex; i++) {
        segment = fairway.getSegment(i);

        // A segment that ends before the destination gets an intermediate target at its own end,
        // so each expandSegment call covers at most one segment; only the last segment uses the
        // real destination.
        if (segment.getEnd() < to.cost) {
          toCopy = new Anchor(segment.getEnd(), fairway.getPoint(segment.getStartIndex()), segment.getStartIndex());
        } else {
          toCopy = to;
        }
        // expandSegment copies toCopy into from on success, so the next iteration starts where
        // this one stopped.
        if (!expandSegment(searchParams, bounds, node, segment, from, toCopy)) {
          return Float.MAX_VALUE;
        }
      }
    } else {
      forward = false;
      FairwaySegment segment;
      Anchor toCopy;
      for (int i = startIndex; i >= endIndex; i--) {
        segment = fairway.getSegment(i);

        // This is the mirror of the forward case. A segment that starts beyond the destination is
        // walked only down to its start, anchored at the point given by its end index.
        if (segment.getStart() > to.cost) {
          toCopy = new Anchor(segment.getStart(), fairway.getPoint(segment.getEndIndex()), segment.getEndIndex());
        } else {
          toCopy = to;
        }
        if (!expandSegment(searchParams, bounds, node, segment, from, toCopy)) {
          return Float.MAX_VALUE;
        }
      }
    }

    // After a successful pass, the distance stored in the search parameters is the cost the caller
    // compares with a label's bestCost.
    return searchParams.getDistanceTime().distance;
  }

  /**
   * Tries every chamber of the lock and keeps the best passable one in candidate. It returns 0 if
   * any chamber passed, otherwise the code of the last failing check (2 width, 5 length, 3 gate
   * level, 4 clearance, 6 no opening), or -1 for a lock with no chambers.
   */
  private int scanLocks(RoutePoint candidate, long elapsedTime, Lock2 lock) {
    TimeMatch timing = new TimeMatch();
    Accumulator cost = new Accumulator();
    RoutePoint tempCandidate;
    Lock2.Chamber chamber;
    Bearing depth;
    float minLevel;
    float maxLevel;
    int chamberCount;
    boolean firstSlot = false, opened = false;
    int failureCode = -1;

    chamberCount = lock.getChamberCount();

    for (int i = 0; i < chamberCount; i++) {
      chamber = lock.getChamber(i);

      /*
      LockChamber gate Heights are used to check possibility
       */
      minLevel = Math.min(chamber.getYEnd(), chamber.getMinLevel());
      // The listener's width is tested against the smaller of the chamber's yEnd and minimum
      // level; a larger value rejects the chamber with code 2.
      if (context.listener.getWidth() > minLevel) {
        failureCode = firstFailure(failureCode, 2);
        continue;
      }

      /*
      Depth parameters for LockChamber
       */
      maxLevel = chamber.getLevel();

      // For gated chambers the usable value is capped by the chamber's maximum level as well as
      // its level.
      if (chamber.isGated()) {
        maxLevel = Math.min(maxLevel, chamber.getMaxLevel());
      }

      if (context.listener.getLength() > maxLevel) {
        failureCode = firstFailure(failureCode, 5);
        continue;
      }

      /*
      Gate heights of LockChamber
       */

      if (!LevelChecks.isLevelReached(context.listener.getDraft(), chamber.getUpperGate())) {
        failureCode = firstFailure(failureCode, 3);
        continue;
      }

      if (!LevelChecks.isLevelReached(context.listener.getDraft(), chamber.getSideGate())) {
        failureCode = firstFailure(failureCode, 3);
        continue;
      }

      if (!LevelChecks.isLevelReached(context.listener.getDraft(), chamber.getLowerGate())) {
        failureCode = firstFailure(failureCode, 3);
        continue;
      }

      /*
      Clearance
       */

      depth = new Bearing();
      if (!LevelChecks.applyLevelClearance(depth, chamber.getGateFrame(), context.listener.getHeight(),
          context.planContext.clearance)) {
        failureCode = firstFailure(failureCode, 4);
        continue;
      }
      float deepest = depth.getValue();

      /*
      Bypassed locks pass at once, others wait for the next opening
       */
      tempCandidate = new RoutePoint();

      // A bypassed lock gives a candidate at the current time; otherwise the candidate's time is
      // pushed back by the waiting cost of the next opening.
      if (lock.isBypassed()) {
        collectPlainCandidate(tempCandidate, elapsedTime, lock, i, deepest);
      } else {
        // The next opening depends only on the lock and the time, not on the chamber, so it is
        // asked for once and reused for every later chamber.
        if (!opened) {
          firstSlot = lock.nextOpening(timing, cost, elapsedTime, context.planContext.openingCode,
              context.listener.isCommercial());
          opened = true;
        }

        // When no opening is found, the chamber fails with code 6 even though its dimensions fit.
        if (firstSlot) {
          collectShiftedCandidate(tempCandidate, elapsedTime, lock, i, deepest, timing, cost.total(),
              context.planContext.lockCode);
        } else {
          failureCode = firstFailure(failureCode, 6);
          continue;
        }
      }
      // The first passing chamber is always taken (failureCode is still non-zero), and after that
      // only a strictly better one replaces it.
      if (failureCode != 0 || compareCandidates(candidate, tempCandidate) > 0) {
        candidate.copyFrom(tempCandidate);

        failureCode = 0;
      }
    }

    return failureCode;
  }

  /**
   * Orders route points: earlier time wins first, then larger weight. A positive result means
   * tempCandidate is better. For example, times 5000 and 3000 give 1, and equal times with weights
   * 2.0 and 3.5 also give 1.
   */
  private int compareCandidates(RoutePoint candidate, RoutePoint tempCandidate) {
    long tempTime = tempCandidate.time;
    long time = candidate.time;
    float tempDepth, depth;
    if (time < tempTime) {
      return -1;
    }
    if (time > tempTime) {
      return 1;
    }

    depth = candidate.weight;
    tempDepth = tempCandidate.weight;

    if (depth > tempDepth) {
      return -1;
    }
    if (depth < tempDepth) {
      return 1;
    }

    return 0;
  }

  /**
   * Same selection scheme as scanLocks for the parts of a fixed structure, without waiting times;
   * the failure codes are 2 for width, 3 for end level and 4 for clearance, and -1 is returned
   * when there are no parts.
   */
  private int scanGates(RoutePoint candidate, long elapsedTime, FixedStructure gate) {
    RoutePoint tempCandidate;
    FixedStructure.Part state;
    Bearing minDepth;
    float maxDepth;
    int stateCount;
    int failureCode = -1;

    stateCount = gate.getPartCount();

    for (int i = 0; i < stateCount; i++) {
      tempCandidate = new RoutePoint();
      state = gate.getPart(i);

      if (context.listener.getWidth() > state.getWidth()) {
        failureCode = firstFailure(failureCode, 2);
        continue;
      }

      if (!LevelChecks.isLevelReached(context.listener.getDraft(), state.getEndLevel())) {
        failureCode = firstFailure(failureCode, 3);
        continue;
      }

      minDepth = new Bearing();
      if (!LevelChecks.applyLevelClearance(minDepth, state.getStartLevel(), context.listener.getHeight(),
          context.planContext.clearance)) {
        failureCode = firstFailure(failureCode, 4);
        continue;
      }
      maxDepth = minDepth.getValue();

      collectPlainCandidate(tempCandidate, elapsedTime, gate, i, maxDepth);
      if (failureCode != 0 || compareCandidates(candidate, tempCandidate) > 0) {
        candidate.copyFrom(tempCandidate);

        failureCode = 0;
      }
    }

    return failureCode;
  }

  /**
   * A disabled barrier returns 1 straight away, before any element is checked; enabled barriers
   * are scanned like gates.
   */
  private int scanBarriers(RoutePoint candidate, long elapsedTime, Barrier barrier) {
    RoutePoint tempCandidate;
    Barrier.Element part;
    Bearing minDepth;
    float maxDepth;
    int partCount;
    int failureCode = -1;

    if (!barrier.isEnabled()) {
      return 1;
    }

    partCount = barrier.getElementCount();

    for (int i = 0; i < partCount; i++) {
      part = barrier.getElement(i);

      if (context.listener.getWidth() > part.getWidth()) {
        failureCode = firstFailure(failureCode, 2);
        continue;
      }

      if (!LevelChecks.isLevelReached(context.listener.getDraft(), part.getEnd())) {
        failureCode = firstFailure(failureCode, 3);
        continue;
      }

      minDepth = new Bearing();
      if (!LevelChecks.applyLevelClearance(minDepth, part.getStart(), context.listener.getHeight(),
          context.planContext.clearance)) {
        failureCode = firstFailure(failureCode, 4);
        continue;
      }
      maxDepth = minDepth.getValue();

      tempCandidate = new RoutePoint();
      collectPlainCandidate(tempCandidate, elapsedTime, barrier, i, maxDepth);
      if (failureCode != 0 || compareCandidates(candidate, tempCandidate) > 0) {
        candidate.copyFrom(tempCandidate);

        failureCode = 0;
      }
    }

    return failureCode;
  }

  /**
   * Snapshots the current search parameters and bounds into a new PathNode at the given distance,
   * attaches it to node and returns it so the caller can attach obstacle data.
   */
  private PathNode appendCandidate(SearchParams searchParams, Bounds bounds, Node node, double distance, int restriction) {
    PathNode pNode = new PathNode(bounds, searchParams.getHeading(), searchParams.getMaxDistance(),
        searchParams.getRamp(), searchParams.getDistanceTime(), searchParams.getSpatialPoint(), searchParams.getPlanarPoint(),
        node, distance, restriction);
    node.addNode(pNode);
    return pNode;
  }

  /**
   * Returns 1 when there is no structure, 0 when the structure can be passed (candidate then holds
   * the chosen passage), or the structure scan's failure code otherwise.
   */
  private int checkObstacle(SearchParams searchParams, RoutePoint tempCandidate, ManagedArea region) {
    int status;
    if (region == null) {
      status = 1;
    } else {
      StructureInfo.StructureKind kind = region.getStructureKind();
      if (kind == StructureInfo.StructureKind.BRIDGE) {
        Bridge bridge = (Bridge) region;
        int failureCode = scanBridges(tempCandidate, searchParams.getDistanceTime().time, bridge);
        if (failureCode != 0) {
          return failureCode;
        }
      } else if (kind == StructureInfo.StructureKind.LOCK) {
        Lock2 lock = (Lock2) region;
        int failureCode = scanLocks(tempCandidate, searchParams.getDistanceTime().time, lock);
        if (failureCode != 0) {
          return failureCode;
        }
      } else if (kind == StructureInfo.StructureKind.BARRIER) {
        Barrier barrier = (Barrier) region;
        int failureCode = scanBarriers(tempCandidate, searchParams.getDistanceTime().time, barrier);
        if (failureCode != 0) {
          return failureCode;
        }
      } else {
        // Any kind other than bridge, lock or barrier is treated as a fixed structure.
        FixedStructure gate = (FixedStructure) region;
        int failureCode = scanGates(tempCandidate, searchParams.getDistanceTime().time, gate);
        if (failureCode != 0) {
          return failureCode;
        }
      }

      status = 0;
    }

    return status;
  }

  /**
   * Handles one segment. Returns false only when walkSpan fails; a blocked structure is recorded
   * on the path but does not stop the search.
   */
  private boolean expandSegment(SearchParams searchParams, Bounds bounds, Node node, FairwaySegment segment,
                                Anchor from, Anchor to) {
    int result = 0;
    SearchParams tempRoutingParams;
    Bounds constraints;
    RoutePoint candidate;
    PathNode pnode;

    // A zero-length segment is a point structure, not a stretch of water, so it is checked as an
    // obstacle instead of walked.
    if (segment.getStart() == segment.getEnd()) {
      candidate = new RoutePoint();
      result = checkObstacle(searchParams, candidate, segment.getArea());

      // The obstacle is attached to the node's newest path node. If that node already has a
      // branch, a fresh path node is first added at the same distance.
      pnode = node.paths.get(node.paths.size() - 1);

      if (pnode.branch != null) {
        pnode = appendCandidate(searchParams, bounds, node, pnode.distance, -1);
      }

      ManagedArea region = segment.getArea();
      // The result code is stored with the obstacle, so a failed passage (non-zero code) travels
      // with the route instead of rejecting it.
      pnode.addObstacle(region, candidate.time, candidate.time, candidate.index, result);

      return true;
    } else {
      // Collects the feature mask starting from the current time; result keeps the first non-zero
      // restriction code found.
      Accumulator2 tempOptions = new Accumulator2(searchParams.getDistanceTime().time);
      for (int i = 0, count = segment.getFeatureCount(); i < count; i++) {
        // Each feature is checked against the mask built so far. Only the code from the first
        // failing feature reaches walkSpan.
        result = result != 0 ? result : checkRestriction(tempOptions, segment.getFeature(i));
      }

      // walkSpan works on copies of the parameters and bounds; the originals are only overwritten
      // after it succeeds, so a failed segment leaves them as they were.
      tempRoutingParams = new SearchParams(searchParams, tempOptions.getMask());

      constraints = new Bounds(bounds);

      if (!walkSpan(tempRoutingParams, constraints, node, from, to, result)) {
        return false;
      }

      from.copyFrom(to);

      searchParams.absorb(tempRoutingParams);

      bounds.copyFrom(constraints);

      return true;
    }
  }

  /**
   * Each span can yield two candidates. If the clearance at the span's start level passes, a
   * candidate is made at the current time. The clearance at the end level gives a second
   * candidate: at once when isMovable() is true, otherwise after the bridge's next opening. The
   * return codes follow scanLocks.
   */
  private int scanBridges(RoutePoint candidate, long elapsedTime, Bridge region) {
    Bridge bridge = region;
    TimeMatch timing = new TimeMatch();
    boolean opened = false;
    boolean firstSlot = false;
    int failureCode = -1;
    Bridge.Span span;
    Accumulator cost = new Accumulator();
    int spanCount;
    RoutePoint tempCandidate;
    Bearing minDepth;
    float maxDepth;

    spanCount = bridge.getSpanCount();

    for (int i = 0; i < spanCount; i++) {
      tempCandidate = new RoutePoint();
      span = bridge.getSpan(i);

      if (context.listener.getWidth() > span.getHeight()) {
        failureCode = firstFailure(failureCode, 2);
        continue;
      }

      if (!LevelChecks.isLevelReached(context.listener.getDraft(), span.getLinked())) {
        failureCode = firstFailure(failureCode, 3);
        continue;
      }

      minDepth = new Bearing();
      // A failed start-level clearance records no failure code; only the end-level check below can
      // report code 4.
      if (LevelChecks.applyLevelClearance(minDepth, span.getStart(), context.listener.getHeight(),
          context.planContext.clearance)) {
        maxDepth = minDepth.getValue();

        collectPlainCandidate(tempCandidate, elapsedTime, bridge, i, maxDepth);
        if (failureCode != 0 || compareCandidates(candidate, tempCandidate) > 0) {
          candidate.copyFrom(tempCandidate);

          failureCode = 0;
        }
      }

      if (!LevelChecks.applyLevelClearance(minDepth, span.getEnd(), context.listener.getHeight(),
          context.planContext.clearance)) {
        failureCode = firstFailure(failureCode, 4);
      } else {
        maxDepth = minDepth.getValue();
        if (bridge.isMovable()) {
          tempCandidate = new RoutePoint();
          collectPlainCandidate(tempCandidate, elapsedTime, bridge, i, maxDepth);

          if (failureCode != 0 || compareCandidates(candidate, tempCandidate) > 0) {
            candidate.copyFrom(tempCandidate);

            failureCode = 0;
          }
        } else {
          // As in scanLocks, the opening is looked up at most once per bridge and shared by all
          // its spans.
          if (!opened) {
            firstSlot = bridge.nextOpening(timing, cost, elapsedTime, context.planContext.openingCode,
                context.listener.isCommercial());
            opened = true;
          }

          if (firstSlot) {
            tempCandidate = new RoutePoint();
            collectShiftedCandidate(tempCandidate, elapsedTime, bridge, i, maxDepth, timing, cost.total(), context.planContext.sideCode);
            if (failureCode != 0 || compareCandidates(candidate, tempCandidate) > 0) {
              candidate.copyFrom(tempCandidate);

              failureCode = 0;
            }
          } else {
            failureCode = firstFailure(failureCode, 6);
          }
        }
      }
    }
    return failureCode;
  }

  /**
   * A feature whose rank against the current mask is non-zero places no restriction (0); otherwise
   * the feature's own check decides the code.
   */
  private int checkRestriction(Accumulator2 options, NavigationFeature feature) {
    if (feature.rank(options.getMask()) != 0) {
      return 0;
    }
    return restrictionCode(feature);
  }

  /**
   * Runs the search and returns true when the target label is reached. It returns false as soon as
   * the cheapest open label is still unreached (bestCost equal to Float.MAX_VALUE).
   */
  private boolean computeRoute(DistanceTime distance) {
    int endPoints = layout.getJunctionCount();
    Junction junction;
    // There is one label per junction, indexed by junction index, plus one extra label at the end
    // that stands for the target and has no junction.
    Label[] labels = new Label[endPoints + 1];
    for (int i = 0; i < endPoints; i++) {
      junction = layout.getJunction(i);
      labels[junction.getIndex()] = new Label();
      labels[junction.getIndex()].zone = junction;
    }
    labels[endPoints] = new Label();
    labels[endPoints].zone = null;

    // All labels start at Float.MAX_VALUE and are chained in array order, which is already sorted
    // because every cost is equal.
    Label head = labels[0];
    Label tail = head;
    for (int i = 0; i < labels.length; i++) {
      tail.next = i < labels.length - 1 ? labels[i + 1] : null;
      tail.prev = i > 0 ? labels[i - 1] : null;
      tail.parent = null;
      tail.viaNode = null;
      tail.bestCost = Float.MAX_VALUE;

      tail = tail.next;
    }
    head.prev = null;
    labels[labels.length - 1].next = null;

    int craftCount = layout.getPipeCount();
    Node[] nodes = new Node[craftCount];
    Label label, pipeHead;
    Junction baseNode;

    Probe probe;

    Cursor2 cursor = new Cursor2(0);

    // The cursor reports the point index next to the interpolated position. The walk toward the
    // fairway's start begins at that index, and the walk toward its end begins at index + 1.
    startEdge = endSide.getFairway().interpolatePoint(cursor, endSide.getPosition());

    int startIndex = cursor.getIndex();

    cursor.setIndex(0);

    endBound =
        startSide.getFairway().interpolatePoint(cursor, startSide.getPosition());

    int endIndex = cursor.getIndex();

    // Both seeds below are sent through context.applyStart; a seed whose status is not STATUS_OK
    // is skipped.
    probe = new Probe(endSide, startSide, startEdge);

    Fairway pipe;
    pipe = endSide.getFairway();
    Node node = newNode(pipe);

    // The first seed leaves the start position toward point 0, so it uses the maximum and
    // top/bottom offsets, the same values walkSpan uses for downward walks.
    SearchParams temp = new SearchParams(startEdge.getMaximum(), startEdge.getOffsetTop(),
        startEdge.getOffsetBottom(), startEdge.getLocation(), startEdge.getRectangle(), distance);

    Bounds bounds = new Bounds();
    // If this succeeds, the junction at the fairway's start point receives its first cost, with no
    // parent label.
    if (context.applyStart(temp, bounds, probe, false) == Endpoint.STATUS_OK) {
      label = labels[pipe.getStartPoint().getIndex()];

      double candidateCost = relaxSegment(temp, bounds, node, new Anchor(endSide.getPosition(), startEdge, startIndex),
          new Anchor(0, pipe.getPoint(0), 0));

      if (candidateCost < label.bestCost) {
        if (reinsertLabel(head, label, candidateCost)) {
          head = label;
        }
        label.parent = null;
        label.viaNode = node;
        label.restriction = temp.getRestriction();
        label.options.copyFrom(temp.getDistanceTime());
      }
    }

    // The second seed walks from the start position up to the fairway's last point and the
    // junction at its end point, using the minimum and left/right offsets.
    node = newNode(pipe);
    temp.update(startEdge.getMinimum(), startEdge.getOffsetLeft(), startEdge.getOffsetRight(), startEdge.getLocation(),
        startEdge.getRectangle(), distance);

    if (context.applyStart(temp, bounds, probe, false) == Endpoint.STATUS_OK) {
      label = labels[pipe.getEndPoint().getIndex()];

      double candidateCost = relaxSegment(temp, bounds, node, new Anchor(endSide.getPosition(), startEdge, startIndex + 1),
          new Anchor(pipe.getLength(), pipe.getPoint(pipe.getPointCount() - 1), pipe.getPointCount() - 1));

      if (candidateCost < label.bestCost) {
        if (reinsertLabel(head, label, candidateCost)) {
          head = label;
        }
        label.parent = null;
        label.viaNode = node;
        label.restriction = temp.getRestriction();
        label.options.copyFrom(temp.getDistanceTime());
      }
    }

    // Placeholder Node with no fairway; it is only used to mark the start fairway as already
    // handled.
    Node targetSegment = new Node(null);
    label = labels[labels.length - 1];
    // When the start and end lie on the same fairway, the target label is also seeded by walking
    // straight along it, in the direction that leads from one position to the other.
    if (endSide.getFairway() == startSide.getFairway()) {
      node = newNode(pipe);
      float position, offsetLeft, offsetRight;
      if (endSide.getPosition() < startSide.getPosition()) {
        position = startEdge.getMinimum();
        offsetLeft = startEdge.getOffsetLeft();
        offsetRight = startEdge.getOffsetRight();
      } else {
        position = startEdge.getMaximum();
        offsetLeft = startEdge.getOffsetTop();
        offsetRight = startEdge.getOffsetBottom();
      }

      temp.update(position, offsetLeft, offsetRight, startEdge.getLocation(), startEdge.getRectangle(), distance);

      if (context.applyStart(temp, bounds, probe, false) == Endpoint.STATUS_OK) {
        double candidateCost;

        Anchor start, end;
        if (endSide.getPosition() <= startSide.getPosition()) {
          start = new Anchor(endSide.getPosition(), startEdge, startIndex + 1);
          end = new Anchor(startSide.getPosition(), endBound, endIndex + 1);
        } else {
          start = new Anchor(endSide.getPosition(), startEdge, startIndex);
          end = new Anchor(startSide.getPosition(), endBound, endIndex);
        }
        candidateCost = relaxSegment(temp, bounds, node, start, end);

        if (candidateCost < label.bestCost) {
          if (reinsertLabel(head, label, candidateCost)) {
            head = label;
          }
          label.parent = null;
          label.viaNode = node;
          label.restriction = temp.getRestriction();
          label.options.copyFrom(temp.getDistanceTime());
        }
      }
    } else {
      // On different fairways, the start fairway is marked so the junction expansion never walks
      // it again.
      nodes[pipe.getCode()] = targetSegment;
    }

    Label currentLabel;
    while (true) {
      // The head of the list is always the cheapest open label; after popping it, the next label
      // becomes the head.
      currentLabel = popLabel(head);
      head = head.next;

      if (currentLabel.bestCost == Float.MAX_VALUE) {
        return false;
      }

      // Reaching the target label ends the search: the route is committed, and the end node's
      // total cost is copied into the caller's DistanceTime.
      if (currentLabel == label) {
        commitRoute(label);

        distance.copyFrom(state.getEndNode().totalCost);

        return true;
      }

      baseNode = currentLabel.zone;
      // Expands every fairway at the popped junction that has not yet been handled, using nodes
      // indexed by fairway code to skip fairways already walked.
      for (int i = (baseNode.getPipeCount() - 1); i >= 0; i--) {
        pipe = baseNode.getPipe(i);
        int tileIndex = pipe.getCode();
        if (nodes[tileIndex] == null) {
          Anchor start;
          Anchor end;
          float minimum, offsetLeft, offsetRight;
          double candidateCost;

          // An ordinary fairway is walked to its far junction and then marked as handled. The
          // fairway holding the search end is walked only up to the end position, feeds the target
          // label, and is never marked.
          if (pipe != startSide.getFairway()) {
            if (baseNode == pipe.getStartPoint()) {
              // The start anchor sits on point 0 but walking begins at index 1, because point 0 is
              // the junction itself.
              start = new Anchor(0, pipe.getPoint(0), 1);
              end = new Anchor(pipe.getLength(), pipe.getPoint(pipe.getPointCount() - 1), pipe.getPointCount() - 1);

              minimum = start.edge.getMinimum();
              offsetLeft = start.edge.getOffsetLeft();
              offsetRight = start.edge.getOffsetRight();

              pipeHead = labels[pipe.getEndPoint().getIndex()];
            } else {
              // Coming from the end junction, walking begins at the second-to-last point and uses
              // the maximum and top/bottom offsets for the downward direction.
              start = new Anchor(pipe.getLength(), pipe.getPoint(pipe.getPointCount() - 1),
                  pipe.getPointCount() - 2);
              end = new Anchor(0, pipe.getPoint(0), 0);

              minimum = start.edge.getMaximum();
              offsetLeft = start.edge.getOffsetTop();
              offsetRight = start.edge.getOffsetBottom();

              pipeHead = labels[pipe.getStartPoint().getIndex()];
            }
            node = newNode(pipe);
            nodes[tileIndex] = node;
          } else {
            if (baseNode == pipe.getStartPoint()) {
              start = new Anchor(0, pipe.getPoint(0), 1);
              end = new Anchor(startSide.getPosition(), endBound, endIndex + 1);

              minimum = start.edge.getMinimum();
              offsetLeft = start.edge.getOffsetLeft();
              offsetRight = start.edge.getOffsetRight();
            } else {
              start = new Anchor(pipe.getLength(), pipe.getPoint(pipe.getPointCount() - 1),
                  pipe.getPointCount() - 2);
              end = new Anchor(startSide.getPosition(), endBound, endIndex);

              minimum = start.edge.getMaximum();
              offsetLeft = start.edge.getOffsetTop();
              offsetRight = start.edge.getOffsetBottom();
            }
            node = newNode(pipe);
            pipeHead = label;
          }

          // The walk continues from the popped label's stored DistanceTime and restriction, so
          // costs add up along the chain of labels.
          probe = new Probe(endSide, startSide, start.edge);
          temp.advance(minimum, offsetLeft, offsetRight,
              start.edge.getLocation(), start.edge.getRectangle(), currentLabel.options,
              currentLabel.restriction);
          if (context.prepareStart(bounds, temp, probe, false) == Endpoint.STATUS_OK) {
            candidateCost = relaxSegment(temp, bounds, node, start, end);

            // Only a strict improvement changes a label. When it does, the label is moved forward
            // in the list and takes the popped label as its parent.
            if (candidateCost < pipeHead.bestCost) {
              if (reinsertLabel(head, pipeHead, candidateCost)) {
                head = pipeHead;
              }
              pipeHead.parent = currentLabel;
              pipeHead.viaNode = node;
              pipeHead.restriction = temp.getRestriction();
              pipeHead.options.copyFrom(temp.getDistanceTime());
            }
          }
        }
      }
    }
  }

  /**
   * All Nodes are created here so the field list records each one.
   */
  private Node newNode(Fairway pipe) {
    Node node = new Node(pipe);
    nodes.add(node);

    return node;
  }

  /*
  Segment index range between two distances; walked backwards when startDistance > endDistance
   */
  private void computeIndexRange(Cursor2 cursor, Cursor2 endCursor, Fairway pipe,
                                 double startDistance, double endDistance) {
    // The incoming cursor values are read but replaced at once; only the distances decide the
    // range.
    int startIndex = cursor.getIndex();
    int endIndex = endCursor.getIndex();

    startIndex = 0;
    // Forward case: the range starts at the first segment whose end lies beyond startDistance and
    // stops at the last segment whose start lies before endDistance. For example, with segments
    // [0,10], [10,20], [20,30], going from 12 to 25 gives indices 1 to 2.
    if (startDistance <= endDistance) {
      if (startDistance > 0) {
        while (startIndex < pipe.getSegmentCount()) {
          if (!(pipe.getSegment(startIndex).getEnd() <= startDistance)) {
            break;
          }
          ++startIndex;
        }
      }

      endIndex = pipe.getSegmentCount() - 1;

      if (endDistance < pipe.getLength()) {
        for (; endIndex >= 0; --endIndex) {
          if (!(pipe.getSegment(endIndex).getStart() >= endDistance)) {
            break;
          }
        }
      }
    } else {
      // Backward case: the same bounds are found with the distances swapped, then the indices are
      // exchanged so the caller counts down. For example, going from 25 to 12 gives startIndex 2
      // and endIndex 1.
      endIndex = pipe.getSegmentCount() - 1;

      if (startDistance < pipe.getLength()) {
        while (pipe.getSegment(endIndex).getStart() >= startDistance) {
          --endIndex;
        }
      }

      if (endDistance > 0) {
        while (pipe.getSegment(startIndex).getEnd() <= endDistance) {
          ++startIndex;
        }
        int lastIndex = endIndex;
        endIndex = startIndex;
        startIndex = lastIndex;
      } else {
        startIndex = endIndex;
        endIndex = 0;
      }
    }

    cursor.setIndex(startIndex);
    endCursor.setIndex(endIndex);
  }

  /**
   * Returns the current head and clears the prev link of the following label; the caller moves its
   * own head reference forward itself.
   */
  private Label popLabel(Label head) {
    Label label = head;
    head = head.next;
    if (head != null) {
      head.prev = null;
    }
    return label;
  }

  /**
   * A direction feature matches when its reverse flag equals the forward flag that relaxSegment
   * set for the current pass.
   */
  private boolean matchesDirection(DirectionFeature feature) {
    return feature.isReverse() == forward;
  }

  /**
   * For example, elapsedTime 60000 with a waiting cost of 90.5 gives a passage time of 150500.
   */
  private void collectShiftedCandidate(RoutePoint tempCandidate, long elapsedTime, ManagedArea region, int moveCode, float maxDepth, TimeMatch timing, double cost, int lockCode) {
    // The waiting time, in seconds, is added to the time in milliseconds.
    tempCandidate.set(elapsedTime + (long) (cost * 1000), region, moveCode, maxDepth, timing);
  }

  private void collectPlainCandidate(RoutePoint tempCandidate, long elapsedTime, ManagedArea region, int moveCode, float maxDepth) {
    tempCandidate.set(elapsedTime, region, moveCode, maxDepth, new TimeMatch());
  }

  /**
   * Every vessel dimension must be at most the feature's limit; a value equal to the limit passes.
   */
  private boolean fitsVessel(VesselSizeRestriction feature) {
    DisplaySettings vessel = context.listener;
    if (vessel.getLength() > feature.getLength()) {
      return false;
    }

    if (vessel.getWidth() > feature.getWidth()) {
      return false;
    }

    if (vessel.getHeight() > feature.getHeight()) {
      return false;
    }

    if (vessel.getDraft() > feature.getDraft()) {
      return false;
    }
    return true;
  }

  /**
   * Maps a failed feature check to its code: 7 direction, 8 shipping class, 9 vessel size. Any
   * other feature type yields 0.
   */
  private int restrictionCode(NavigationFeature feature) {
    boolean ok;
    switch (feature.getType()) {
      case DIRECTION:
        ok = matchesDirection((DirectionFeature) feature);

        if (!ok) {
          return 7;
        }
        break;
      case SHIPPINGCLASS:
        ok = matchesShipping((ShippingClassFeature) feature);

        if (!ok) {
          return 8;
        }
        break;
      case VESSELSIZE:
        ok = fitsVessel((VesselSizeRestriction) feature);

        if (!ok) {
          return 9;
        }
        break;
    }

    return 0;
  }

  private boolean matchesShipping(ShippingClassFeature feature) {
    int shippingCode;

    if (context.listener.isCommercial()) {
      shippingCode = 2;
    } else {
      shippingCode = 1;
    }

    // The shipping class is a bit set. For example, class 3 accepts both kinds of vessel, while
    // class 1 rejects a commercial vessel, because 1 & 2 is 0.
    return (feature.getShippingClass() & shippingCode) == shippingCode;
  }

  /**
   * Follows parent links from the target back to a seeded label. It adds each label's Node and
   * marks it done, then reverses the leg so the segments run from start to end.
   */
  private void commitRoute(Label label) {
    Grid graph = context.network;
    Node segment;
    for (Label cursor = label; cursor != null; cursor = cursor.parent) {
      segment = cursor.viaNode;

      state.addSegment(segment);
      segment.done = true;
    }

    state.reverse();

    /*
    Knit start and end pieces of that path
     */
    state.setStartNode(state.getSegment(0).getNode(0));

    segment = state.getSegment(state.getSegmentCount() - 1);
    state.setEndNode(segment.getNode(segment.getNodeCount() - 1));
  }

  /*
  Stores the new cost and moves the label forward in the cost-ordered list;
  true when it becomes the new head
   */
  private boolean reinsertLabel(Label head, Label label, double candidateCost) {
    // The cost is stored even when the label does not move. A label that is already at the head,
    // or that is still no cheaper than its predecessor, keeps its place.
    label.bestCost = candidateCost;

    // is this from the head?
    if (label == head) {
      return false;
    }

    if (candidateCost >= label.prev.bestCost) {
      return false;
    }

    if (label.next != null) {
      label.next.prev = label.prev;
    }
    label.prev.next = label.next;

    // If the label is not cheaper than the head, the list is scanned for the first label with a
    // higher cost and the label is linked in before it. For example, with costs [3, 5, MAX] and a
    // new cost of 4, the label goes between 3 and 5.
    if (!(candidateCost < head.bestCost)) {
      do {
        head = head.next;
        if (head == null) {
          return false;
        }
      } while (!(candidateCost < head.bestCost));
      label.prev = head.prev;
      head.prev.next = label;
      label.next = head;
      head.prev = label;
      return false;
    }

    // Cheaper than the current head: the label becomes the new head and the caller must update its
    // head reference.
    label.prev = null;
    label.next = head;
    head.prev = label;
    return true;
  }

  // Once a success (0) is recorded it stays; otherwise the latest failure code wins
  private int firstFailure(int failureCode, int newCode) {
    // For example, the sequence 2, 0, 4 leaves 0, while 2 then 3 gives 3.
    return failureCode != 0 ? newCode : failureCode;
  }

  /**
   * Steps the search parameters over every fairway point from start.index to end.index, using the
   * anchor's own placement for the last step, and appends a PathNode after each step. It stops
   * with false at the first step that is not STATUS_OK.
   */
  private boolean walkSpan(SearchParams tempRoutingParams, Bounds constraints, Node segment, Anchor start,
                           Anchor end, int restriction) {
    double delta;
    float angle;
    Placement previous, current;
    Fairway pipe = segment.fairway;
    previous = start.edge;
    Probe probe;
    if (start.cost < end.cost) {
      for (int i = start.index; i <= end.index; i++) {
        // Points between the anchors come from the fairway; only the end point is the interpolated
        // placement the anchor carries.
        current = i == end.index ? end.edge : pipe.getPoint(i);
        probe = new Probe(endSide, startSide, current);
        delta = current.getAngle() - previous.getAngle();

        // The lateral value is negated when the pass runs against the forward flag; delta is the
        // getAngle() difference from the previous point, which is positive in this upward loop.
        angle = forward ? current.getOffsetRight() : -current.getOffsetRight();
        if (context.stepForward(tempRoutingParams, constraints, probe, current.getMinimum(),
            current.getOffsetLeft(), angle, delta, false) != Endpoint.STATUS_OK) {
          return false;
        }
        appendCandidate(tempRoutingParams, constraints, segment, current.getAngle(), restriction);

        previous = current;
      }
    } else {
      for (int i = start.index; i >= end.index; i--) {
        current = i == end.index ? end.edge : pipe.getPoint(i);

        probe = new Probe(endSide, startSide, current);
        // In the downward loop the subtraction is reversed so delta stays positive, and the
        // maximum and top/bottom offsets replace the minimum and left/right ones.
        delta = previous.getAngle() - current.getAngle();

        angle = forward ? current.getOffsetBottom() : -current.getOffsetBottom();
        if (context.stepForward(tempRoutingParams, constraints, probe, current.getMaximum(),
            current.getOffsetTop(), angle, delta, false) != Endpoint.STATUS_OK) {
          return false;
        }
        appendCandidate(tempRoutingParams, constraints, segment, current.getAngle(), restriction);

        previous = current;
      }
    }

    return true;
  }

  /**
   * Search label for one junction, or for the target when zone is null. It holds the best cost so
   * far, the DistanceTime and restriction reached there, and the parent label and Node used to
   * rebuild the route; next and prev keep the list sorted by cost.
   */
  private class Label {
    public Junction zone;
    DistanceTime options;
    Label next;
    Label prev;
    Label parent;
    Node viaNode;
    double bestCost;
    SearchPoint restriction;

    Label() {
      options = new DistanceTime();
    }
  }

  /**
   * A position on a fairway: cost is the distance along it, edge the placement there, and index
   * the fairway point where walking begins or ends.
   */
  private class Anchor {
    public double cost;
    Placement edge;
    int index;

    Anchor(double cost, Placement edge, int index) {
      this.cost = cost;
      this.edge = edge;
      this.index = index;
    }

    /**
     * expandSegment uses this to move the from anchor to the end of the segment just walked.
     */
    public void copyFrom(Anchor other) {
      cost = other.cost;
      edge = other.edge;
      index = other.index;
    }
  }
}
