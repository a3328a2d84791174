/*
 * Names reaction properties: name, arrow kinds and coordinates, agents and component grouping.
 */
package beldetia.struc.features;

/**
 * Features of a reaction.
 */
public enum ReactionFeature {
    NAME, ARROW_SINGLE, ARROW_RESONANCE, ARROW_EQUILIBRIUM, ARROW_RETROSYNTHETIC, ARROW_2DCOORDINATES,
    ARROW_3DCOORDINATES, AGENTS, COMPONENT_GROUPING
}
