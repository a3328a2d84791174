package beldetia.marvin.paint.internal.util.sgroup;

import beldetia.core.calculations.DefaultSGroupChain;
import beldetia.core.calculations.SGroupChain;
import beldetia.struc.sgroup.SgroupAtom;

import java.util.List;

/**
 * SgroupBondShifter resolves conflicts between overlapping SgroupBonds.
 * Conflicts are shifted in order to avoid overlapping.
 * The shifting continues until 0 conflicts remained.
 *
 * It uses an internal SgroupBondContainer and immutable SGroupChains.
 *
 * Conflicts are resolved this way:
 *  1, if they overlap
 *  2, if they are nested: the inner is shifted
 *  3, by order in chain: the one that comes later in chain is shifted
 */

class SgroupBondShifter
{
    /**
     * Holds every bond that gets compared; shifts change the entities inside it, not the container
     * itself.
     */
    private final SgroupBondContainer bondContainer;
    private final List<SGroupChain> chains;
    private boolean changed = true;

    SgroupBondShifter(final SgroupBondContainer bondContainer,
                      final List<SGroupChain> chains)
    {
        this.bondContainer = bondContainer;
        this.chains = chains;
    }

    /**
     * Repeats full passes until one finds no conflict. Each conflict moves one bond up a level, so
     * a pass can create new conflicts higher up.
     */
    void shiftUntilStable()
    {
        while (changed)
        {
            changed = shiftPass();
        }
    }

    /** Shifts conflicting bonds,
     * returns with true if any occured
     */
    private boolean shiftPass()
    {
        boolean changedInPass = false;
        // Visits every ordered pair, including a bond paired with itself. That self pair never
        // conflicts because the overlap test uses strict comparisons.
        for (SgroupBondEntity b1 : bondContainer)
        {
            for (SgroupBondEntity b2 : bondContainer)
            {
                changedInPass |= shiftIfConflicting(b1, b2);
            }
        }
        return changedInPass;

    }

    /**
     * Shifts one of the bonds out of conflict if there is any.
     * @param b1 a bond
     * @param b2 another bond
     * @return true if there was a conflict
     */
    private boolean shiftIfConflicting(SgroupBondEntity b1, SgroupBondEntity b2)
    {
        if (isConflicting(b1, b2))
        {
            // Only reached after isOverlappingInLane found a chain, so the chain lookups during
            // resolution are never null.
            resolveConflict(b1, b2);
            return true;
        }
        return false;
    }

    private boolean isConflicting(SgroupBondEntity b1, SgroupBondEntity b2)
    {
        // Bonds conflict only when they overlap and sit on the same shift value.
        return isOverlappingInLane(b1, b2) && b2.getShiftValue() == b1.getShiftValue();
    }

    /**
     * At least one of the bonds will be shifted up, after this,
     * they won't be in conflict
     * @param b1 a bond
     * @param b2 another bond
     */
    private void resolveConflict(SgroupBondEntity b1, SgroupBondEntity b2)
    {
        //shift the inner bond
        if (isNestedIn(b1, b2))
        {
            b1.shiftUp();
        }
        else if (isNestedIn(b2, b1))
        {
            b2.shiftUp();
        }
        else
        {
            resolveByOrder(b1, b2);
        }
    }

    private void resolveByOrder(SgroupBondEntity b1, SgroupBondEntity b2)
    {
        final SGroupChain chain = findChain(b1.getFrom());
        // On equal chain order, b1 is the one shifted.
        if (chain.getOrder(b1.getFrom()) < chain.getOrder(b2.getFrom()))
        {
            b2.shiftUp();
        }
        else
        {
            b1.shiftUp();
        }
    }

    /**
     * Returns with true if the two bonds overlap.
     * They must be in the same chain and same lane for this.
     */
    private boolean isOverlappingInLane(final SgroupBondEntity b1,
                                        final SgroupBondEntity b2)
    {
        // Only bonds of type 1 take part in overlap and nesting checks. Every other type is never
        // in conflict.
        if (b1.getType() != 1
            || b2.getType() != 1)
        {
            return false;
        }
        final SGroupChain chain = findChain(b1.getFrom());
        if (chain == null || !chain.isInSameLane(b1.getFrom().getSgroup(), b2.getFrom().getSgroup()))
        {
            return false;
        }

        // Strict bounds: one bond's start must lie strictly inside the other's span. Example: b2
        // spans orders 2..5, so a b1 starting at 3 overlaps, but one starting at 2 or 5 does not.
        return (chain.getOrder(b1.getFrom()) > chain.getOrder(b2.getFrom())
                && chain.getOrder(b1.getFrom()) < chain.getOrder(b2.getTo()))
               ||
               (chain.getOrder(b2.getFrom()) > chain.getOrder(b1.getFrom())
                && chain.getOrder(b2.getFrom()) < chain.getOrder(b1.getTo()));
    }

    private boolean isNestedIn(final SgroupBondEntity b1,
                               final SgroupBondEntity b2)
    {
        if (b1.getType() != 1
            || b2.getType() != 1)
        {
            return false;
        }
        final SGroupChain chain = findChain(b1.getFrom());
        if (!chain.isInSameLane(b1.getFrom().getSgroup(), b2.getFrom().getSgroup()))
        {
            return false;
        }

        // b1 is nested when it starts after b2 starts and ends before b2 ends. Example: 3..4 is
        // inside 2..5, but 2..4 is not.
        return chain.getOrder(b1.getFrom()) > chain.getOrder(b2.getFrom())
               && chain.getOrder(b1.getTo()) < chain.getOrder(b2.getTo());
    }

    private SGroupChain findChain(final SgroupAtom sgAtom)
    {
        return DefaultSGroupChain.findChainOfSgroup(sgAtom.getSgroup(), chains);
    }
}
