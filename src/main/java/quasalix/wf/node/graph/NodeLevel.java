/*
 * Describes one level of the node graph: its number, map tag and scale. It maps to the XML element
 * l with attributes id, m and the optional s. Equality, hash code and ordering depend only on the
 * level number.
 */
package quasalix.wf.node.graph;

import quasalix.common.util.Objects;

import checkers.nullness.quals.AssertNonNullIfTrue;
import checkers.nullness.quals.Nullable;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * POJO to describe a single node level.
 */
@Root(name = "l")
public final class NodeLevel implements Comparable<NodeLevel>, Serializable {

    private static final long serialVersionUID = 879437342079960854L;

    @Attribute(name = "id", required = true)
    private int _levelNumber;

    @Attribute(name = "m", required = true)
    private String _mapTag;

    @Attribute(name="s", required = false)
    private double _scale;


    /**
     * Placeholder values for the framework to overwrite; normalise turns the 0 scale into 1.
     */
    NodeLevel() {
        this(-1, "??", 0d);
    }

    public NodeLevel(int levelNumber, String mapTag, double scale) {
        _levelNumber = levelNumber;
        _mapTag = mapTag;
        _scale = scale;
        normalise();
    }

    /**
     * Runs only from the constructor. A null map tag becomes "" through Objects.firstNonNull, and
     * a scale of exactly 0 becomes 1; negative values are kept.
     */
    private void normalise() {
        _mapTag = Objects.firstNonNull(_mapTag, "");
        if (_scale == 0d) {
            _scale = 1d;
        }
    }


    public int getLevelNumber() {
        return _levelNumber;
    }

    public String getMapTag() {
        return _mapTag;
    }

    /**
     * @return scale or <code>1d</code> if not set ...
     */
    public double getScale() {
        return _scale;
    }

    @Override
    public int compareTo(NodeLevel o) {
        // A null argument sorts before this level; otherwise levels order by ascending level
        // number.
        return (o == null) ? 1 : Objects.compare(_levelNumber, o._levelNumber);
    }

    @Override
    public int hashCode() {
        return _levelNumber;
    }

    @Override
    @AssertNonNullIfTrue("#0")
    public boolean equals(@Nullable Object other) {
        boolean result = true;

        if (this != other) {
            if (other instanceof NodeLevel) {
                if (_levelNumber != ((NodeLevel) other)._levelNumber) {
                    result = false;
                }
            } else {
                result = false;
            }
        }

        return result;
    }



}
