package com.quadavik.legendarynpc.entity.ai;

import com.quadavik.legendarynpc.LegendaryNPC;
import com.quadavik.legendarynpc.config.NpcDefinition;
import com.quadavik.legendarynpc.dialog.TriggerRunner;
import com.quadavik.legendarynpc.entity.NpcEntity;

import java.util.EnumSet;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;

/**
 * Drives an NPC through its active routine: paths to each point, holds the
 * configured look direction and animation on arrival, runs the point's
 * actions, and waits out the point's wait before moving on. The index, wait
 * and routine live on the NPC, so other code can change them in place.
 */
public class RoutineGoal extends Goal {

    /**
     * Arrival radius of 1.1 blocks horizontally, whatever the navigator state. Squared values
     * avoid a square root.
     */
    private static final double ARRIVE_DIST_SQR = 1.1 * 1.1;
    /** Arrival once the navigator is done while horizontally within this of
     *  the point (1.5 blocks). */
    private static final double SETTLE_DIST_SQR = 1.5 * 1.5;
    /** When already this close horizontally, the arrival settle stops moving. */
    private static final double SNAP_DIST_SQR = 0.25 * 0.25;
    /** Beyond this from the point (2 blocks), an arrived NPC is re-engaged. */
    private static final double RESUME_DIST_SQR = 2.0 * 2.0;
    /** Settle ticks allowed per point before the arrival is taken as settled. */
    private static final int SNAP_MAX_TICKS = 40;
    /**
     * Ticks between normal repaths. Half of it (5) drives the early idle repath and the ground
     * retry delay.
     */
    private static final int REPATH_INTERVAL = 10;
    /** Ticks without getting 0.3 blocks closer before the stuck fallback. */
    private static final int STUCK_TICKS = 160;
    /** Ticks between reroute attempts while still stuck below the cap. */
    private static final int REROUTE_TICKS = 40;
    /**
     * The best distance must improve by more than 0.3 blocks to reset the stuck timer, so small
     * jitter does not count as progress.
     */
    private static final double PROGRESS_STEP = 0.3;
    /** Vertical offsets tried as fallback targets for an unreachable point. */
    private static final int[] ALT_OFFSETS = {-1, 1, -2, 2};
    /** A closest-approach path still counts as arrived this close horizontally (2.2 blocks). */
    private static final double UNREACHABLE_DIST_SQR = 2.2 * 2.2;
    /** Fraction of the expected step below which movement counts as a pause (20%). */
    private static final double PAUSE_FRACTION = 0.2;
    /** Ticks (0.5 s) of low speed before a pause is reported. */
    private static final int PAUSE_LOG_TICKS = 10;

    private final NpcEntity npc;
    private int repathTimer = 0;
    private int stuckTimer = 0;
    private double bestDist = Double.MAX_VALUE;
    private boolean animationSet = false;
    private int activeIndex = -1;
    private int seenGen = -1;
    /** Arrival settle: still adjusting, or finished and holding. */
    private boolean settled = false;
    private int settleTicks = 0;
    /** The point index whose target block was resolved, and the block
     *  actually resolved, reused for navigation. */
    private int resolvedFor = -1;
    private BlockPos resolvedTarget = null;
    /** True when the active path reaches the resolved block; false for a closest-approach path. */
    private boolean pathReaches = true;
    /** The path in use, its next node index and the pause tracker. */
    private Path trackedPath = null;
    private int trackedNode = -1;
    private double lastX = 0.0;
    private double lastZ = 0.0;
    private int pauseTicks = 0;
    private String pauseCause = "";

    public RoutineGoal(NpcEntity npc) {
        this.npc = npc;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        return npc.routineCanRun();
    }

    @Override
    public boolean m_8045_() {
        return npc.routineCanRun();
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8056_() {
        // Per-point state is cleared on every start; the resume branch below rebuilds only the
        // wait and animation.
        resetPointState();
        activeIndex = -1;
        animationSet = false;
        seenGen = npc.getRoutineGen();
        if (!npc.isRoutineArrived()) {
            // The saved remaining wait is consumed even when not resuming, so a stale wait cannot
            // be restored later.
            npc.takeRoutineWaitLeft();
            npc.clearRoutineYaw();
            return;
        }
        // Resume at an arrived point: restore the saved remaining wait and
        // re-apply the point's animation instead of routing back from scratch.
        NpcDefinition.Routine plan = npc.activeRoutine();
        if (plan == null) return;
        int index = npc.getRoutineIndex();
        if (index < 0 || index >= plan.points.size()) {
            npc.setRoutineIndex(0);
            // The generation is re-read after resetting the index, so the next tick does not treat
            // this reset as a routine change.
            seenGen = npc.getRoutineGen();
            return;
        }
        NpcDefinition.RoutinePoint point = plan.points.get(index);
        activeIndex = index;

        int left = npc.takeRoutineWaitLeft();
        // Resuming at the arrived point needs the NPC within 2 blocks horizontally and 2
        // vertically. Otherwise the point is routed to again.
        if (horizDistSqr(point) > RESUME_DIST_SQR
                || Math.abs(point.y - npc.m_20186_()) > 2.0) {
            npc.clearRoutineYaw();
            npc.setRoutineArrived(false);
            return;
        }
        if (left > 0) {
            // Mid-wait: resume the remaining wait.
            applyAnimation(point, true);
            // The remaining wait is turned back into an absolute game time.
            npc.setRoutineWaitUntil(npc.m_9236_().m_46467_() + left);
            return;
        }
        if (holdsPoint(plan)) {
            applyAnimation(point, false);
            return;
        }
        npc.clearRoutineYaw();
        npc.advanceRoutine(plan);
    }

    @Override
    public void m_8041_() {
        flushPause();
        // Stores the remaining wait, which the start method later takes back.
        npc.pauseRoutineWait(npc.m_9236_().m_46467_());
        npc.m_21573_().m_26573_();
        revertAnimation();
        // A finished routine keeps its final look direction.
        if (!npc.isRoutineFinished()) {
            npc.clearRoutineYaw();
        }
        activeIndex = -1;
    }

    @Override
    public void m_8037_() {
        NpcDefinition.Routine plan = npc.activeRoutine();
        if (plan == null || plan.points.isEmpty()) return;
        // A changed routine generation invalidates the point being worked on.
        if (npc.getRoutineGen() != seenGen) {
            seenGen = npc.getRoutineGen();
            revertAnimation();
            npc.clearRoutineYaw();
            activeIndex = -1;
        }
        int index = npc.getRoutineIndex();
        if (index < 0 || index >= plan.points.size()) {
            // Defensive: drop any held look and animation before reset.
            revertAnimation();
            npc.clearRoutineYaw();
            npc.setRoutineIndex(0);
            seenGen = npc.getRoutineGen();
            index = 0;
        }
        // A different point index discards all per-point path, stuck and settle state.
        if (index != activeIndex) {
            activeIndex = index;
            resetPointState();
        }

        NpcDefinition.RoutinePoint point = plan.points.get(index);
        long now = npc.m_9236_().m_46467_();
        double dy = point.y - npc.m_20186_();
        double horiz = horizDistSqr(point);

        if (npc.isRoutineArrived()) {
            tickArrived(plan, point, horiz, dy, now);
            return;
        }

        PathNavigation nav = npc.m_21573_();
        // A done navigator counts as arrived within the settle window; a
        // closest-approach path only within the wider unreachable window.
        boolean navDone = nav.m_26571_() && repathTimer < REPATH_INTERVAL;
        boolean settledNav = navDone && horiz <= SETTLE_DIST_SQR;
        boolean closestSpot = navDone && !pathReaches
                && horiz <= UNREACHABLE_DIST_SQR;
        if ((horiz <= ARRIVE_DIST_SQR || settledNav || closestSpot)
                && Math.abs(dy) <= 2.0) {
            arrive(plan, point, now);
            return;
        }

        // The timer goes negative between repaths only if a repath is skipped; any value ≤ 0
        // forces one.
        repathTimer--;
        // Repath when the timer runs out, or early when the navigator is idle.
        if (repathTimer <= 0 || (nav.m_26571_() && repathTimer < REPATH_INTERVAL / 2)) {
            boolean ok = startPath(plan, point);
            repathTimer = ok ? REPATH_INTERVAL : retryDelay();
            // A failed path start on the ground adds 2 more to the stuck timer, so an unreachable
            // point hits the fallback in about half the ticks.
            if (!ok && npc.m_20096_()) {
                stuckTimer += 2;
            }
        }

        double dist = Math.sqrt(horiz + dy * dy);
        boolean advanced = trackProgress();
        if (dist < bestDist - PROGRESS_STEP) {
            bestDist = dist;
            stuckTimer = 0;
        } else if (advanced) {
            stuckTimer = 0;
        } else if (++stuckTimer % REROUTE_TICKS == 0 && stuckTimer < STUCK_TICKS) {
            reroute(plan, point);
        }
        trackPause(plan, index, dist);
        if (stuckTimer >= STUCK_TICKS) {
            stuckTimer = 0;
            Path stuckPath = nav.m_26570_();
            // The distance here is 3D. Within 3.5 blocks the NPC is marked arrived in place.
            boolean walkedIn = dist <= 3.5;
            LegendaryNPC.LOG.info("[Routine] {} stuck before point {} of {} at {} blocks (dy {}), path={} reach={}, {}",
                    npc.getDefinitionId(), index + 1, plan.name,
                    String.format(Locale.ROOT, "%.2f", dist),
                    String.format(Locale.ROOT, "%.2f", dy),
                    stuckPath == null ? "none"
                            : stuckPath.m_77398_() + " nodes, next " + stuckPath.m_77399_(),
                    stuckPath != null && stuckPath.m_77403_(),
                    walkedIn ? "walking in" : "teleported");
            // Close enough is simply marked arrived; farther away teleports first.
            if (!walkedIn) {
                npc.routineTeleport(point.x, point.y, point.z);
            }
            arrive(plan, point, now);
        }
    }

    /** Settles onto the point, holds the look, runs the wait timer and advances. */
    private void tickArrived(NpcDefinition.Routine plan, NpcDefinition.RoutinePoint point,
                             double horiz, double dy, long now) {
        if (!settled) {
            // Steer the last bit onto the point for a bounded number of ticks.
            if (horiz > SNAP_DIST_SQR && settleTicks < SNAP_MAX_TICKS
                    && Math.abs(dy) <= 1.5) {
                settleTicks++;
                // Speed is floored at 0.1 so a zero or negative routine speed still moves.
                npc.m_21566_().m_6849_(point.x, point.y, point.z, Math.max(0.1, plan.speed));
            } else {
                settled = true;
                if (point.lookYaw != null) {
                    npc.setRoutineYaw(Mth.m_14177_(point.lookYaw.floatValue()));
                }
            }
        }

        long until = npc.getRoutineWaitUntil();
        // A wait until-time of 0 means no wait is pending.
        if (until > 0) {
            if (now < until) return;
            npc.clearRoutineWait();
            revertAnimation();
            npc.clearRoutineYaw();
            npc.advanceRoutine(plan);
            return;
        }

        if (isFinalOnce(plan)) {
            // The final point of a once routine only completes after settling.
            if (!settled) return;
            // Clearing the flag keeps the final point's animation in place instead of reverting
            // it.
            animationSet = false;
            npc.advanceRoutine(plan);
            return;
        }

        // A single-point routine holds indefinitely; only moving beyond
        // resume range re-engages it.
        if (holdsPoint(plan)) {
            // Only a settled holding NPC pushed beyond 2 blocks is sent back to path to its point.
            if (settled && horiz > RESUME_DIST_SQR) {
                npc.clearRoutineYaw();
                npc.setRoutineArrived(false);
            }
            return;
        }

        revertAnimation();
        npc.clearRoutineYaw();
        npc.advanceRoutine(plan);
    }

    private void arrive(NpcDefinition.Routine plan, NpcDefinition.RoutinePoint point, long now) {
        boolean finalOnce = isFinalOnce(plan);
        boolean holds = holdsPoint(plan);

        // Pure transit points (no wait/look/animation/actions) are passed
        // through without being recorded as arrived.
        if (!finalOnce && !holds
                && Math.max(0, point.wait) == 0
                && point.lookYaw == null
                && (point.animation == null || point.animation.trim().isEmpty())
                && (point.actions == null || point.actions.isEmpty())) {
            npc.advanceRoutine(plan);
            // Start the next leg's path right away.
            int next = npc.getRoutineIndex();
            if (next >= 0 && next < plan.points.size()) {
                activeIndex = next;
                resetPointState();
                boolean ok = startPath(plan, plan.points.get(next));
                repathTimer = ok ? REPATH_INTERVAL : retryDelay();
            }
            return;
        }

        npc.m_21573_().m_26573_();
        npc.setRoutineArrived(true);
        settled = false;
        settleTicks = 0;
        // Only points that will be left again get a temporary animation. Final-once and holding
        // points keep theirs.
        applyAnimation(point, !finalOnce && !holds);

        if (point.actions != null && !point.actions.isEmpty()) {
            int gen = npc.getRoutineGen();
            TriggerRunner.run(point.actions, null, npc.getDefinitionId(), npc);
            // The actions may remove the NPC or change its routine.
            if (npc.m_213877_() || npc.getRoutineGen() != gen) {
                return;
            }
        }

        if (finalOnce || holds) {
            return;
        }
        int wait = Math.max(0, point.wait);
        if (wait > 0) {
            npc.setRoutineWaitUntil(now + wait);
        }
        // wait == 0: advance on the next tick's arrived branch.
    }

    /** True for the last point of a once routine. */
    private boolean isFinalOnce(NpcDefinition.Routine plan) {
        // Uses >= so an index at or past the last point counts as final.
        return plan.loopMode().equals("once")
                && npc.getRoutineIndex() >= plan.points.size() - 1;
    }

    /** A single-point routine that does not run once holds its point indefinitely. */
    private boolean holdsPoint(NpcDefinition.Routine plan) {
        // An empty routine also matches, but the tick method returns before reaching this.
        return plan.points.size() <= 1 && !plan.loopMode().equals("once");
    }

    /** Applies the point's animation, remembering whether it must be reverted later. */
    private void applyAnimation(NpcDefinition.RoutinePoint point, boolean temporary) {
        if (point.animation != null && !point.animation.trim().isEmpty()) {
            npc.setAnimation(point.animation.trim(), null);
            animationSet = temporary;
        }
    }

    /** Puts the NPC back on its default animation. */
    private void revertAnimation() {
        if (!animationSet) {
            return;
        }
        animationSet = false;
        npc.resetAnimationToDefault();
    }

    private void resetPointState() {
        flushPause();
        lastX = npc.m_20185_();
        lastZ = npc.m_20189_();
        trackedPath = null;
        trackedNode = -1;
        pathReaches = true;
        repathTimer = 0;
        stuckTimer = 0;
        bestDist = Double.MAX_VALUE;
        settled = false;
        settleTicks = 0;
        resolvedFor = -1;
        resolvedTarget = null;
    }

    private double horizDistSqr(NpcDefinition.RoutinePoint point) {
        double dx = point.x - npc.m_20185_();
        double dz = point.z - npc.m_20189_();
        return dx * dx + dz * dz;
    }

    /**
     * Resolves the target block once per point and paths to it; when the
     * point itself cannot be reached, the vertical offsets are tried and the
     * first reachable one is kept. Later repaths reuse the resolved block.
     */
    private boolean startPath(NpcDefinition.Routine plan, NpcDefinition.RoutinePoint point) {
        PathNavigation nav = npc.m_21573_();
        Path previous = nav.m_26570_();
        Path path;
        // The resolved block is reused only for the same point index; reroute clears resolvedFor
        // to force a new search.
        if (resolvedFor == activeIndex && resolvedTarget != null) {
            path = npc.routinePathTo(resolvedTarget);
        } else {
            BlockPos tapped = BlockPos.m_274561_(point.x, point.y, point.z);
            path = npc.routinePathTo(tapped);
            if (path == null) {
                return false;
            }
            resolvedTarget = tapped;
            // Offsets are tried only when the point's own block gives a partial path. If none
            // reaches, the partial path to the point's block is kept and pathReaches ends up
            // false.
            if (!path.m_77403_()) {
                for (int offset : ALT_OFFSETS) {
                    // Offsets go -1, +1, -2, +2, so the nearest vertical alternative wins.
                    Path alt = npc.routinePathTo(tapped.m_6630_(offset));
                    if (alt != null && alt.m_77403_()) {
                        path = alt;
                        resolvedTarget = tapped.m_6630_(offset);
                        break;
                    }
                }
            }
            resolvedFor = activeIndex;
        }
        // On the reuse branch the path can be null; pathReaches then keeps its previous value.
        if (path != null) {
            pathReaches = path.m_77403_();
        }
        // Speed is floored at 0.1, as in the settle step.
        boolean ok = path != null && nav.m_26536_(path, Math.max(0.1, plan.speed));
        if (!ok) {
            return false;
        }
        // Skip a fresh path's first node when the NPC already stands on it.
        Path current = nav.m_26570_();
        // Only a path new since this call, unfinished and with at least two nodes qualifies, so a
        // reused or one-node path is never shortened.
        if (current != null && current != previous && !current.m_77392_()
                && current.m_77398_() >= 2 && current.m_77399_() == 0) {
            Node first = current.m_77375_(0);
            // Node coordinates are block corners; +0.5 measures to the block centre.
            double ndx = first.f_77271_ + 0.5 - npc.m_20185_();
            double ndz = first.f_77273_ + 0.5 - npc.m_20189_();
            if (ndx * ndx + ndz * ndz < 1.0
                    && Math.abs(first.f_77272_ - npc.m_20186_()) < 1.0) {
                current.m_77374_();
            }
        }
        return true;
    }

    /** Retry delay after a failed path start: a short delay on the ground,
     *  the next tick otherwise. */
    private int retryDelay() {
        // In the air the retry is on the next tick; on the ground it waits 5 ticks.
        return npc.m_20096_() ? REPATH_INTERVAL / 2 : 1;
    }

    /** Re-resolves the target and requests a fresh path; if that fails, the
     *  previous unfinished path is resumed. */
    private void reroute(NpcDefinition.Routine plan, NpcDefinition.RoutinePoint point) {
        PathNavigation nav = npc.m_21573_();
        Path old = nav.m_26570_();
        nav.m_26573_();
        resolvedFor = -1;
        // The old path is resumed only when the new request fails and the old one was unfinished.
        if (!startPath(plan, point) && old != null && !old.m_77392_()) {
            nav.m_26536_(old, Math.max(0.1, plan.speed));
        }
        repathTimer = REPATH_INTERVAL;
    }

    /** True when the next node index of the active path advanced since the
     *  last check. A new path resets tracking and reports no progress. */
    private boolean trackProgress() {
        Path path = npc.m_21573_().m_26570_();
        // Any path change, including to or from no path, resets the node baseline.
        if (path != trackedPath) {
            trackedPath = path;
            trackedNode = path == null ? -1 : path.m_77399_();
            return false;
        }
        if (path != null && path.m_77399_() > trackedNode) {
            trackedNode = path.m_77399_();
            return true;
        }
        return false;
    }

    /** Counts consecutive ticks of horizontal movement below a threshold
     *  derived from the movement speed attribute and the routine speed, and
     *  reports the pause once movement resumes or the point changes. */
    private void trackPause(NpcDefinition.Routine plan, int index, double dist) {
        double mx = npc.m_20185_() - lastX;
        double mz = npc.m_20189_() - lastZ;
        lastX = npc.m_20185_();
        lastZ = npc.m_20189_();
        double speed = npc.m_21133_(Attributes.f_22279_) * Math.max(0.1, plan.speed);
        // The pause threshold grows with the square of the effective speed. For example, attribute
        // 0.25 × routine speed 1.0 gives 0.25, so 2.15 × 0.0625 × 0.2 ≈ 0.0269 blocks per tick. It
        // is squared again to compare with the squared movement.
        double threshold = 2.15 * speed * speed * PAUSE_FRACTION;
        if (mx * mx + mz * mz < threshold * threshold) {
            // The cause is captured on the first slow tick, when the pause began.
            if (pauseTicks++ == 0) {
                pauseCause = describe(plan, index, dist);
            }
        } else {
            flushPause();
        }
    }

    private void flushPause() {
        // Only pauses of at least 10 ticks are logged, but the counter always resets.
        if (pauseTicks >= PAUSE_LOG_TICKS) {
            LegendaryNPC.LOG.info("[Routine] {} paused {} ticks {}",
                    npc.getDefinitionId(), pauseTicks, pauseCause);
        }
        pauseTicks = 0;
    }

    private String describe(NpcDefinition.Routine plan, int index, double dist) {
        Path path = npc.m_21573_().m_26570_();
        String state = path == null ? "none" : (path.m_77392_() ? "done"
                : path.m_77399_() + "/" + path.m_77398_());
        return "before point " + (index + 1) + " of " + plan.name
                + " at " + String.format(Locale.ROOT, "%.2f", dist)
                + " blocks, path=" + state
                + " reach=" + pathReaches
                + " ground=" + npc.m_20096_()
                + " collide=" + npc.f_19862_
                + " stuck=" + stuckTimer
                + " repath=" + repathTimer;
    }
}
