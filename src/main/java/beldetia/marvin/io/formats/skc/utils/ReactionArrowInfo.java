/*
 * Plain mutable holder for a reaction arrow: its direction and style codes, start and end points,
 * and shaft spacing. There is no logic or validation. The numeric fields start at 0 and the points
 * at null until they are set, so readers must handle unset points.
 */
package beldetia.marvin.io.formats.skc.utils;

import beldetia.struc.DPoint3;

public class ReactionArrowInfo {
private int arrowDir=0;
private int arrowStyle=0;
private DPoint3 reactionArrowStartPoint=null;
private DPoint3 reactionArrowEndPoint=null;
private double	arrowShaftSpace=0;

public int getArrowDir() {
	return arrowDir;
}
public void setArrowDir(int arrowDir) {
	this.arrowDir = arrowDir;
}
public int getArrowStyle() {
	return arrowStyle;
}
public void setArrowStyle(int arrowStyle) {
	this.arrowStyle = arrowStyle;
}
public DPoint3 getReactionArrowStartPoint() {
	return reactionArrowStartPoint;
}
public void setReactionArrowStartPoint(DPoint3 reactionArrowStartPoint) {
	this.reactionArrowStartPoint = reactionArrowStartPoint;
}
public DPoint3 getReactionArrowEndPoint() {
	return reactionArrowEndPoint;
}
public void setReactionArrowEndPoint(DPoint3 reactionArrowEndPoint) {
	this.reactionArrowEndPoint = reactionArrowEndPoint;
}
public double getArrowShaftSpace() {
	return arrowShaftSpace;
}
public void setArrowShaftSpace(double arrowShaftSpace) {
	this.arrowShaftSpace = arrowShaftSpace;
}




}
