package quasalix.wf.node.graph;

import quasalix.common.annotations.VisibleForTesting;
import quasalix.common.util.DateUtils;
import quasalix.common.util.Objects;
import quasalix.common.util.StringUtil;

import checkers.nullness.quals.AssertNonNullIfTrue;
import checkers.nullness.quals.Nullable;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.simpleframework.xml.Attribute;

/**
 * Immutable class whose instances describe a link between two nodes
 */
abstract class Connection<T extends Connection<T>> implements Comparable<T>, Serializable {

	private static final long serialVersionUID = -7496455873252799795L;

	protected static final Logger LOG = Logger.getLogger(Connection.class);

	/**
	 * Identifies this Connection; equality and ordering are based on it
	 */
	@Attribute(name = "id", required = true) @VisibleForTesting int _id;

	/**
	 * Any name associated with this connection
	 */
	@Attribute(name = "n", required = false) @VisibleForTesting String _name;

	/**
	 * The nodes to which this link applies in {@link NodeUtils#splitToNodes splittable NS format}
	 */
	@Attribute(name = "ns", required = true) @VisibleForTesting String _ns;

	/**
	 * Constraint under which this connection is active
	 */
	@Nullable @Attribute(name = "active", required = false) @VisibleForTesting String _active;

	/**
	 * Constraint under which this connection is inactive
	 */
	@Nullable @Attribute(name = "inactive", required = false) @VisibleForTesting String _inactive;

	/*-------------------------------------------*/
	
	public Connection() {
		// Placeholder id -1 and an empty NS; the XML attribute fields replace these when read.
		this(-1, null, "");
	}

	protected Connection(int id, @Nullable String name, String ns) {
		this(id, name, ns, null, null);
	}

	protected Connection(int id, @Nullable String name, String ns, @Nullable String activeRule, @Nullable String inactiveRule) {
		super();
		_id = id;  
		// A null name is stored as "".
		_name = norm(name); 
		_ns = ns;
		_active = activeRule;
		_inactive = inactiveRule;
	}

	/*-------------------------------------------*/

	protected static String norm(@Nullable String toNorm) {
		return toNorm == null ? "" : toNorm; 
	}

	/*-------------------------------------------*/
	
	/**
	 * Generates node to node connections for the {@link NodeGraph} at the current date/time
	 * according to the {@link Connection#_ns Node selector} and {@link #isLinkActive(String, Date) activity 
	 * constraint} for this Connection
	 * @param nodeGraph The NodeGraph in which to create connections
	 * @return The count of connections created, negated if an activity constraint applied
	 */
	public int makeConnections(NodeGraph nodeGraph) { 
		return makeConnections(nodeGraph, (new Date()));
	}

	/**
	 * Generates node to node connections for the {@link NodeGraph} at the given date/time
	 * according to the {@link Connection#_ns Node selector} and {@link #isLinkActive(String, Date) activity 
	 * constraint} for this Connection
	 * @param nodeGraph The NodeGraph in which to create connections
	 * @param atDateTime The date/time to apply for activity constraints
	 * @return The count of connections created, negated if an activity constraint applied
	 */
	public int makeConnections(NodeGraph nodeGraph, Date atDateTime) {
		int nofConnections = 0;

		// The active rule is tested first and the inactive rule only once it passes, so a
		// connection is made only when the active rule matches and the inactive rule does not.
		boolean linkActive  = isLinkActive(_active, atDateTime);
		if (!linkActive) {
			LOG.debug((new StringBuilder())
			.append(getLinkType()).append(" id '").append(_id).append("' skipped due to un-met activity constraint - ")
			.append(_active).toString());
		} else {
			boolean linkInactive  = isLinkInactive(_inactive, atDateTime);
			if (linkInactive) {
				LOG.debug((new StringBuilder())
				.append(getLinkType()).append(" id '").append(_id).append("' skipped due to met inactivity constraint - ")
				.append(_inactive).toString());
			} else {
				// Any non-blank rule marks the result negative, even though the rule let the
				// connection through; zero connections still return 0.
				boolean giveNegative = false;
				if (StringUtil.isNotBlank(_active)) {
					LOG.debug((new StringBuilder())
					.append(getLinkType()).append(" id '").append(_id).append("' added due to met activity constraint - ")
					.append(_active).toString());
					giveNegative = true;
				} else if (StringUtil.isNotBlank(_inactive)) {
					LOG.debug((new StringBuilder())
					.append(getLinkType()).append(" id '").append(_id).append("' added due to un-met inactivity constraint - ")
					.append(_inactive).toString());
					giveNegative = true;
				}
				// Targets always come from the NS; sources come from the subclass and may be the
				// very same list.
				List<Node> toNodes = NodeUtils.splitToNodes(nodeGraph, _ns);
				List<Node> fromNodes = getFromNodes(nodeGraph, toNodes);
				boolean goUp = linksFwdUp();
				boolean goDown = linksRevDown();
				boolean allowSameLevel = linksSameLevel();
				for (Node curr : fromNodes) {
					for (Node neighbour : toNodes) {
						// curr != neighbour is an identity test. In same-level mode the levels
						// must be equal; otherwise the source level must be strictly lower than
						// the target level.
						if (curr != neighbour && (allowSameLevel ? 
								(curr.getLevel().compareTo(neighbour.getLevel()) == 0) : 
									(curr.getLevel().compareTo(neighbour.getLevel()) < 0))) {
							// Each direction is counted on its own, so a pair linked both ways
							// adds 2.
							if (goUp) {
								curr.addNeighbour(neighbour);
								++nofConnections;
							}
							if (goDown) {
								neighbour.addNeighbour(curr);
								++nofConnections;
							}
						}
					}
				}
				// Example: 3 connections made under a non-blank rule return -3.
				nofConnections = giveNegative ? (-nofConnections) : nofConnections;
			}
		}
		return nofConnections;
	}

	/*-------------------------------------------*/

	/**
	 * Determines if a given date meets the given activity constraint. A blank constraint implies that 
	 * all dates are active.
	 * @param activeTxt The constraint criteria - text containing ':' is treated as a date range, 
	 * otherwise as a list of days of the week
	 * @param now The date to test against - null implies "now"
	 * @return True if the link is active
	 */
	@VisibleForTesting 
	static boolean isLinkActive(@Nullable String activeTxt, Date now) {
		// Blank means always active. Text containing ':' is read as a date range, anything else as
		// days of the week.
		return StringUtil.isNullOrBlank(activeTxt) ? true : 
			activeTxt.indexOf(":") >= 0 ? isActiveDateRange(activeTxt, now) : isActiveByDayOfWeek(activeTxt, now);
	}

	/**
	 * Determines if a given date meets the given inactivity constraint. A blank constraint implies that 
	 * no date is inactive.
	 * @param activeTxt The constraint criteria - text containing ':' is treated as a date range, 
	 * otherwise as a list of days of the week
	 * @param now The date to test against - null implies "now"
	 * @return True if the link is inactive
	 */
	@VisibleForTesting
	static boolean isLinkInactive(@Nullable String activeTxt, Date now) {
		// This uses the same test as isLinkActive, but a blank rule here yields false, so a
		// missing inactive rule never blocks a link.
		return StringUtil.isNullOrBlank(activeTxt) ? false : 
			activeTxt.indexOf(":") >= 0 ? isActiveDateRange(activeTxt, now) : isActiveByDayOfWeek(activeTxt, now);
	}

	/**
	 *	Inclusive range test of a given date against a date range. 
	 * @param rangeTxt The range string as two dates separated by ':'
	 * @param dt The date to test - null implies "now"
	 * @return True if is in range
	 */
	@VisibleForTesting
	static boolean isActiveDateRange(String rangeTxt, Date dt) {
		boolean inRange = true;
		String[] parts = StringUtil.trimAll(rangeTxt.split(":"));
		// Exactly two parts are required; for example "a:b:c" splits into 3 parts and is never in
		// range.
		if (parts.length == 2) {
			final Date date = dt == null ? new Date() : dt;
			Date dtBefore;
			long dtAfter;
			try {
				dtBefore = DateUtils.parseDateLT(parts[0]); 
				// The end bound is moved by getNearlyMidnightLT so that the range includes its end
				// date.
				dtAfter = DateUtils.getNearlyMidnightLT((DateUtils.parseDateLT(parts[1])).getTime());
				long nowMillis = date.getTime();
				// Both bounds are inclusive.
				if (!((nowMillis <= dtAfter) && (dtBefore.getTime() <= nowMillis))) {
					inRange = false;
				}
			} catch (ParseException e) {
				inRange = false;
			}
		} else {
			inRange = false;
		}
		return inRange;
	}

	/**
	 *	Day of week match test.
	 * @param daysAW Comma separated days of the week
	 * @param dt The date to test - null implies "now"
	 * @return True if the day of the given date is one of the listed days
	 */
	@VisibleForTesting
	static boolean isActiveByDayOfWeek(String daysAW, Date dt) {
		boolean activeDoW = false;
		String[] parts = StringUtil.trimAll(daysAW.split(","));
		if (parts.length > 0) {
			Date date = dt == null ? new Date() : dt; 
			// The whole rule text is matched. If no day matches, the result is false.
			List<Integer> theDays = DateUtils.getMatchingDaysA(daysAW);
			if (theDays.size() > 0) {
				int today = DateUtils.getDayLT(date);
				for (Integer activeDay : theDays) {
					if (today == activeDay.intValue()) {
						activeDoW = true;
						break;
					}
				}
			}
		}
		return activeDoW;
	}

	/*-------------------------------------------*/

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int compareTo(@Nullable T toComp) {
		// Ordering uses _id alone, and a null argument sorts before this one.
		return toComp == null ? 1 : Objects.compare(_id, toComp._id);
	}

	/*-------------------------------------------*/

	@Override
	public int hashCode() {
		// This matches equals, which also compares only _id.
		return _id;
	}

	@Override @AssertNonNullIfTrue("#0") 
	public boolean equals(@Nullable Object other) {
		boolean same = true;
		if (other != this) {
			// Any Connection subtype compares by id alone, so a Link and a LevelLink with the same
			// id are equal.
			if (other instanceof Connection) {
				if (((Connection<?>)other)._id != _id) {
					same = false;
				}
			} else {
				same = false;
			}
		}
		return same;
	}
	
	/*-------------------------------------------*/
	
	public int getID() {
		return _id;
	}

	public String getName() {
		return _name;
	}

	public String getNS() {
		return _ns;
	}

	@Nullable public String getActiveRule() {
		return _active;
	}

	@Nullable public String getInactiveRule() {
		return _inactive;
	}

	/*-------------------------------------------*/

	protected abstract boolean linksSameLevel();

	/**
	 * May return toNodes itself; callers only iterate it.
	 */
	protected abstract List<Node> getFromNodes(NodeGraph nodeGraph, List<Node> toNodes);

	protected abstract String getLinkType();

	protected abstract boolean linksRevDown();

	protected abstract boolean linksFwdUp();
}
