/*
 * Works out where an atom's lone-pair and radical dots sit around it, and then either paints them
 * at once (atomic number 0) or keeps them as MElectronContainer objects in the atom's document.
 * calculateLonePairsAndRadicals clears the atom's cached coordinates and inverts the painter
 * transform. It then calls calcDotCoords, which collects every occupied direction (bonds, H label,
 * charge), sorts them and puts each dot set into the widest free gap, or spreads the sets evenly
 * when there is a single occupied direction. Containers are matched to the new sets by list
 * position: surplus ones are removed, existing ones are moved and new ones are added. After that,
 * electron-flow arrows touching the atom are re-validated and bound again. Last, every container
 * of the atom gets the current dot radius and line-style flag.
 */
package beldetia.marvin.modules;

import beldetia.core.util.GeomUtil;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.AtomProperty;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MDocumentUtil;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MElectronContainer;
import beldetia.struc.graphics.MFont;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds only static helpers and no state of its own; the shared state is the atom's temporary
 * objects and the objects in its document.
 */
public class LonePairCalculator {


	/**
	 * calcRadius uses it as the dot distance, fontSize*0.8 - fontSize*0.07/2 = 0.765*fontSize; a
	 * font size of 20 gives 15.3.
	 */
	private static final double SCALE_MULTIPLIER_TO_RADIUS=0.8;
	/**
	 * Dot radius as a fraction of the font size, given to containers in updateToBeLonePairAsLine;
	 * a font size of 20 gives 1.4.
	 */
	private static final double DOT_BASE_RADIUS=0.07;
	/**
	 * Use for error correction
	 */
	private static final double TRESHOLD=0.1; 
	/**
	 * rectValues is added to the count derived from the radical value to give the number of dot
	 * sets; hslabel makes the implicit H label count as an occupied direction, and area and
	 * oldshape are passed on to charge positioning.
	 */
	public static void calculateLonePairsAndRadicals(Graphics2D g,MolAtom atom,MolPainter painter,int rectValues,boolean hslabel,Area area,Area oldshape) {		
		// Cached coordinates are cleared first, so nothing stale is left when calcDotCoords stores
		// nothing (no sets, or the special alignment path).
		atom.storeTemporaryObject("lonePairCoords", null);
		atom.storeTemporaryObject("radicalCoords", null);
		atom.storeTemporaryObject("lonePairRealCoords", null);
		
		// The inverse of the painter transform maps the screen-space dot positions back to model
		// coordinates before they are stored.
		CTransform3D revertTransform = new CTransform3D();
		revertTransform.set(painter.getTransformations().getTransformMatrix());
		revertTransform.invert();
		
		
		DPoint3[][] dotSets = calcDotCoords(g,atom,painter,rectValues,hslabel,revertTransform,area,oldshape);
		// A non-zero atomic number means the dots are kept as document containers; for atomic
		// number 0, no containers are created.
		if (atom.getAtno() != 0) {
			storeMElectrons(dotSets, atom,revertTransform);
		} else {
			/* Atoms with atomic number 0 get their dots painted directly */
			double r = 0.1 * calcRadius(g,atom, painter);
			// The dot size is at least 1 pixel; a font size of 20 gives r = 0.1*15.3 = 1.53 and
			// dim = round(3.06) = 3.
			int dim = (int)Math.round(Math.max(2 * r, 1.0));

			for (int i = 0; i < dotSets.length; ++i) {
				DPoint3[] dotset = dotSets[i];
				// Only two-dot sets can become a round-capped line of width r, and only when the
				// lone-pairs-as-line option is set; otherwise each dot is filled as a circle.
				if (dotset.length == 2 && painter.getCommon().isLonePairsAsLine()) {
					// The current stroke is saved and restored so the thicker line stroke does not
					// leak into later painting.
					Stroke s = g.getStroke();
					g.setStroke(new BasicStroke((float)r, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
					g.drawLine((int)dotset[0].x, (int)dotset[0].y, (int)dotset[1].x, (int)dotset[1].y);
					
					g.setStroke(s);
				} else {
					for (int j = 0; j < dotset.length; ++j) {
						DPoint3 dp = dotset[j];
						g.fillOval((int)Math.round(dp.x - r), (int)Math.round(dp.y - r), dim, dim);
					}
				}
			}
		}

		// Runs after the containers have been updated, so that flows bind to the current
		// containers.
		setupArrows(atom);
				
		updateToBeLonePairAsLine(g,atom,painter);
	}
	/**
	 * Distance of the dots from the atom centre, in screen units.
	 */
	private static double calcRadius(Graphics2D g,MolAtom atom, MolPainter painter) {
		return getAtomFontSize(g,atom,painter)*SCALE_MULTIPLIER_TO_RADIUS-DOT_BASE_RADIUS*getAtomFontSize(g,atom,painter)/2;
	}
	/**
	 * Uses the painter's font size, unless the atom's set has its own font; in that case the size
	 * is scaled by painter scale / 18, so an 18-point font at scale 25 gives 25.
	 */
	private static double getAtomFontSize(Graphics2D g,MolAtom atom,MolPainter painter) {
		MDocument mDoc=MDocumentUtil.getDocumentOfAtom(atom);
		MFont font=mDoc.getAtomSetFont(atom.getSetSeq());
		double fontSize=painter.getFontSettings(g).getFont().getSize();
		if (font!=null) {
			fontSize=font.getSizeDouble()*painter.getScale()/18d;
		}
		return fontSize;
	}
	/**
	 * Sets of length 1 become radicals and sets of length 2 become lone pairs; sets of any other
	 * length are ignored here.
	 */
	private static void storeMElectrons(DPoint3[][] dotSets, MolAtom atom,CTransform3D revertTransform) {
		List<DPoint3[]> lonePairs=dotsToLonePairs(dotSets);
		List<DPoint3[]> radicals=dotsToLRadical(dotSets);
		
		MDocument ownerDoc = MDocumentUtil.getDocumentOfAtom(atom);
		List<MElectronContainer> mLonePairs = MElectronContainer.collectLonePairsLikeContainersOfAtom(atom);
		List<MElectronContainer> mRadicals = MElectronContainer.collectRadicalsLikeContainersOfAtom(atom);
		
		
		// Surplus containers are removed before the update step; they stay in the local lists, but
		// updateAndAddContainers only visits indices below the new set count, so they are not
		// touched again.
		removeCoordinateLessMElectronContainers(ownerDoc,mLonePairs,lonePairs);
		removeCoordinateLessMElectronContainers(ownerDoc,mRadicals,radicals);
		
		
		updateAndAddContainers(atom,lonePairs, ownerDoc, mLonePairs,revertTransform);
		updateAndAddContainers(atom,radicals, ownerDoc, mRadicals,revertTransform);
		
		// Flows are checked last, because their container indices refer to the container list as
		// it is after the adds and removals.
		updateInvalidEFlows(atom);
	}
	
	/**
	 * This function ensures the dots are bound to valid MEFlows.
	 * @param atom
	 */
	private static void updateInvalidEFlows(MolAtom atom) {
		List<MEFlow> flows = MEFlow.getEFlowsFromAtom(atom);
		List<MEFlow> checkedFlows = new ArrayList<MEFlow>();
		List<MElectronContainer> mElectronContainers=MElectronContainer.collectMElectronContainersOfAtom(atom);
		for (MEFlow flow : flows) {

			// An index past the end is reset to -1, unless the atom has no containers at all; in
			// that case it is kept as it is.
			if (flow.getBaseElectronContainerIndex()>=mElectronContainers.size() && mElectronContainers.size()!=0) {
				flow.setBaseElectronContainerIndex(-1);
			}
			
			//if member of invalid flow-[1e or 2e] to valid object.
			if (flow.getBaseElectronContainerIndex()>-1 && flow.getBaseElectronContainerIndex()<mElectronContainers.size()) {
				MElectronContainer container=mElectronContainers.get(flow.getBaseElectronContainerIndex());
				// A two-electron flow needs a container with at least two points, and a
				// one-electron flow's electron index must lie within the container's point count.
				if (container.getPointRefCount()<flow.getNumElectrons()) {
					flow.setBaseElectronContainerIndex(-1);					
				} else if (container.getPointRefCount()<=flow.getBaseElectronIndexInContainer()) {				
					flow.setBaseElectronContainerIndex(-1);
				}
			}
			//reset containerIndex if it collides with an already checked flow.
			if (flow.getBaseElectronContainerIndex()!=-1) {
				// Compares the flow with flows checked earlier: a two-electron flow may not share
				// a container with any of them.
				for (MEFlow prevFlow : checkedFlows) {
					if (
						flow.getNumElectrons()==2 
						&& flow.getBaseElectronContainerIndex()==prevFlow.getBaseElectronContainerIndex()
						) {
						flow.setBaseElectronContainerIndex(-1);
					}
					// A single-electron flow loses its container if an earlier flow holds the same
					// electron, is a pair flow, or if the container has fewer than two points.
					if (
						flow.getNumElectrons()==1 
						&& flow.getBaseElectronContainerIndex()==prevFlow.getBaseElectronContainerIndex()
						&& ( flow.getBaseElectronIndexInContainer()==prevFlow.getBaseElectronIndexInContainer()
								|| prevFlow.getNumElectrons()==2
								|| (mElectronContainers.size()!=0 
							&& mElectronContainers.get(flow.getBaseElectronContainerIndex()).getPointRefCount()<2 ) )
						
						) {
						flow.setBaseElectronContainerIndex(-1);
						flow.setBaseElectronIndexInContainer(0);
						break;
					}
				}
			}
			if (flow.getBaseElectronContainerIndex()==-1) {
				// Flows left unbound are asked to bind again through setBaseElectronContainer
				// before their values are re-read.
				flow.setBaseElectronContainer(atom, MDocumentUtil.getDocumentOfAtom(atom));
			}
			flow.setBaseElectronContainerIndex(flow.getBaseElectronContainerIndex());
			flow.setBaseElectronIndexInContainer(flow.getBaseElectronIndexInContainer());
			checkedFlows.add(flow);
			if (flow.getBaseElectronContainerIndex()==-1 ||
					mElectronContainers.size() <= flow.getBaseElectronContainerIndex()) {
				continue; //no need to set
			}
			MElectronContainer container=mElectronContainers.get(flow.getBaseElectronContainerIndex());
			
			//set occupancy.
			if (flow.getNumElectrons()==2) {
				container.setContainerFull();
			} else if (flow.getBaseElectronIndexInContainer()>-1){
				container.setOccupied(flow.getBaseElectronIndexInContainer());
			}
		}

		//Flows that could not be bound to any existing container get deleted.
		if (mElectronContainers.size()==0) {
			return;
		}
		for (MEFlow flow : checkedFlows) {
			if (flow.getBaseElectronContainerIndex()==-1) {
				MDocumentUtil.getDocumentOfAtom(atom).removeObject(flow);
			}
		}
	}

	/**
	 * Points are converted to model coordinates in place; they are copies made by dotsCopy, so
	 * calcDotCoords' arrays are untouched.
	 */
	private static void updateAndAddContainers(MolAtom atom,List<DPoint3[]> dotSets,MDocument doc,List<MElectronContainer> containers,CTransform3D revertTransform) {
		transformGraphicalCoordsToAtomicCoords(dotSets,revertTransform);
		for (int counter=0;counter<dotSets.size();counter++) {
			if (counter<containers.size()) {
				updateContainer(dotSets.get(counter), containers.get(counter));
				updateContainerOccupancy(containers.get(counter));				
			} else {
				// counter==0 can only reach this branch when the atom had no existing containers
				// of this kind, so only that first new container is created with the lone-pair
				// flag.
				addContainer(atom,dotSets.get(counter),doc,counter==0);
			}
		}
	}
	/**
	 * Updates the occupancy of the MElectronContainer based on the "binding" EFlows 
	 * @param container
	 */
	private static void updateContainerOccupancy(MElectronContainer container) {
		List<MEFlow> flows = MEFlow.getEFlowsFromAtom(container.getAtom());
		// Flows refer to containers by their index among all of the atom's containers; a container
		// that cannot be found keeps its occupancy.
		int containerIndex=MElectronContainer.collectMElectronContainersOfAtom(container.getAtom()).indexOf(container);
		if (containerIndex<=-1) {
			return;
		}
		// Cleared first, so that electrons no flow refers to any more do not stay marked as
		// occupied.
		container.setContainerFree();
		for (MEFlow flow : flows) {
			if (flow.getBaseElectronContainerIndex()==containerIndex) {
				updateContainerOccupancyAccordingToEflow(container, flow);
			}
		}

	}
	private static void updateContainerOccupancyAccordingToEflow(MElectronContainer container,MEFlow flow) {
		// An electron index at or beyond the point count is ignored, rather than marking a
		// position that does not exist.
		if (flow.getNumElectrons()==1) {
			if (flow.getBaseElectronIndexInContainer()<container.getPointRefCount()) {
				container.setOccupied(flow.getBaseElectronIndexInContainer());
			}
		} else {
			container.setContainerFull();
		}
	}

	private static void transformGraphicalCoordsToAtomicCoords(List<DPoint3[]> dotSets, CTransform3D revertTransform) {
		for (DPoint3[] dotSet : dotSets) {
			for (DPoint3 point : dotSet) {
				// Changes each point in place.
				revertTransform.transform(point);
			}
		}
	}
	private static void addContainer(MolAtom atom,DPoint3[] dotSet,MDocument ownerDoc,boolean hasLonePair) {
		// Without an owner document, no container is created.
		if (ownerDoc!=null) {
			ownerDoc.addObject(MElectronContainer.createMElectronContainer(dotSet,atom,hasLonePair));
		}
	}
	private static void updateContainer(DPoint3[] dotSet,MElectronContainer container) {
		container.updateDifLoc(dotSet);
	}
	private static void removeCoordinateLessMElectronContainers(MDocument doc,List<MElectronContainer> containers, List<DPoint3[]> dotSets) {
		if (containers.size()>dotSets.size()) {
			for (int i=dotSets.size();i<containers.size();i++) {
				doc.removeObject(containers.get(i));
			}
		}	
	}
	/**
	 * Dot sets of length 1, copied.
	 */
	private static List<DPoint3[]> dotsToLRadical(DPoint3[][] dotSets){
		return dotsToSpecialisedDots(dotSets, 1);
	}
	/**
	 * Dot sets of length 2, copied.
	 */
	private static List<DPoint3[]> dotsToLonePairs(DPoint3[][] dotSets){
		return dotsToSpecialisedDots(dotSets, 2);
	}
	
	private static List<DPoint3[]> dotsToSpecialisedDots(DPoint3[][] dotSets,int numDots) {
		List<DPoint3[]> dotsets=new ArrayList<DPoint3[]>();
		for (DPoint3[] dS : dotSets) {
			if (dS.length==numDots) {
				dotsets.add(dotsCopy(dS));
			}
		}
		return dotsets;
	}
	/**
	 * Copied point by point, so that converting them to model space later does not move the screen
	 * points.
	 */
	private static DPoint3[] dotsCopy(DPoint3[] dS) {
		DPoint3[] copy=new DPoint3[dS.length];
		for (int i=0;i<dS.length;i++) {
			copy[i]=new DPoint3(dS[i]);
		}
		return copy;
	}
	

	/**
	 * Flows that start at the atom are bound to its containers again; flows that end at the atom
	 * recompute their end skip points.
	 */
	private static void setupArrows(MolAtom atom) {
		setupMElectronContainersOfArrow(atom);
		setupSkipPointsToEflow(atom);
	}
	private static void setupSkipPointsToEflow(MolAtom atom) {
		List<MEFlow> flowToAtom=MEFlow.getEFlowsToAtom(atom);
		for (MEFlow flow : flowToAtom) {
			flow.setSkipsToEndPoints();
		}
		
	}
	private static void setupMElectronContainersOfArrow(MolAtom atom) {
		List<MEFlow> flowFromAtom=MEFlow.getEFlowsFromAtom(atom);		
		for (MEFlow flow : flowFromAtom) {
			flow.setBaseElectronContainer(atom,MDocumentUtil.getDocumentOfAtom(atom));
		}
	}
	

	
	
	private static void storeCoords(MolAtom atom, List<DPoint3> transformedCoords, String key, CTransform3D revertTransform) {
		// An empty list stores nothing, so the key stays null from the reset at the start; the
		// stored points are model-space copies.
		if (transformedCoords.size()>0) {
			atom.storeTemporaryObject(key, generateTransformedCoords(transformedCoords,revertTransform).toArray(new DPoint3[]{}));		
		}
	}
	private static List<DPoint3> generateTransformedCoords(List<DPoint3> transformedCoords,CTransform3D revertTransform){
		List<DPoint3> coords=new ArrayList<DPoint3>();
		for (DPoint3 point : transformedCoords) {
			DPoint3 p3=new DPoint3(point);
			revertTransform.transform(p3);
			coords.add(p3);
		}
		return coords;
	}
	
	private static void updateToBeLonePairAsLine(Graphics2D g,MolAtom atom, MolPainter painter) {
		List<MElectronContainer> mEfields=MElectronContainer.collectMElectronContainersOfAtom(atom);
		// The same radius for every container; a font size of 20 gives 0.07*20 = 1.4.
		double radius = DOT_BASE_RADIUS*getAtomFontSize(g, atom, painter);
		if (mEfields.size()>0) {
			for (MElectronContainer eF: mEfields) {
				eF.setRadius(radius);
				eF.setLonePairsAsLines(painter.getCommon().isLonePairsAsLine());
			}
		}
	}
	
	private static DPoint3[][] calcDotCoords(Graphics2D g,MolAtom atom, MolPainter painter, int electronCount, boolean drawHLabel, CTransform3D revertTransform,Area area,Area otherArea) {
		

		// Index list and angle list stay parallel: entry i of one describes entry i of the other,
		// and the H label comes last in both.
		ArrayList<Integer> ligandLocations = setupLigandAndImplicitHLabelIndicesList(atom,drawHLabel);
		ArrayList<Double> ligandAngles = bondAngles(atom, painter, drawHLabel);


		// A charge label is treated as one more occupied direction, so that dots avoid it.
		addChargeAngle(atom, ligandAngles, ligandLocations,painter.getTransformations().getViewTransform(),area,otherArea);

		// Sorted together, so that each index still follows its angle.
		GeomUtil.sortAngles(ligandAngles, ligandLocations);
		// Radical-derived sets are added to the requested count; for example, 2 requested plus
		// MONOVALENT (1) gives 3 sets.
		int electrons = electronCount + countLonePairsToPaint(atom);
		DPoint3[][] retval = new DPoint3[electrons][];
		List<DPoint3> lonePairMidPoint=new ArrayList<DPoint3>();
		List<DPoint3[]> lonePoints=new ArrayList<DPoint3[]>();
		List<DPoint3> radicalDots=new ArrayList<DPoint3>();

		// Each set goes into the current largest gap, and its angle is then added as occupied, so
		// the next set splits the gaps again.
		if (!isSpecialAlignemtIsRequired(ligandAngles.size(),electrons)) {
			for (int idx = 0; idx < electrons; ++idx) {
				double[] maxgap = GeomUtil.getLargestBondAngle2D(ligandLocations, ligandAngles);
				double phi;
				if (idx == 0) {
					phi = getBestAngleForFirstElement(atom, maxgap, electrons);
				} else {
					phi = getBestAngleForOtherElement(maxgap);
				}
				// firstSingle is true when the first set placed was a radical dot.
				boolean radical=calculatRaddot(atom,idx,maxgap,electrons,idx>0 && retval[0].length==1);
				DPoint3 p=atom.getLocation();
				painter.getTransformations().transform(p);
				if (radical) {
					DPoint3 radicalDot=calcRadicalDot(p,calcRadius(g, atom, painter),phi);
					radicalDots.add(radicalDot);
					retval[idx] = new DPoint3[]{radicalDot};
					
				} else {
					retval[idx] = calcLonePair(p,calcRadius(g, atom, painter),phi);
					// The midpoint of the two dots is what gets stored under the lonePairCoords
					// key.
					lonePairMidPoint.add(new DPoint3((retval[idx][0].x+retval[idx][1].x )/2,(retval[idx][0].y+retval[idx][1].y)/2, (retval[idx][0].z+retval[idx][1].z)/2));
					lonePoints.add(retval[idx]);
				}
				
				
				ligandAngles.add(phi);
				// Appending size keeps the index list parallel to the angle list that was just
				// extended.
				ligandLocations.add(ligandLocations.size());
			}
			// With zero sets, nothing is stored, and the state keys are left as they were.
			if (retval.length==0) { //if no dots are needed
				return retval;
			}
			//update Method-Specific coords.
			if ( radicalDots.size()>0) {
				storeCoords(atom,radicalDots,"radicalCoords",revertTransform);
			}
			if (lonePairMidPoint.size()>0) {
				storeCoords(atom,lonePairMidPoint,"lonePairCoords",revertTransform);	
			}
			if (lonePoints.size()>0) {
				// Flattens the pairs: i/2 picks the pair and i%2 the dot, so i=3 gives the second
				// dot of the second pair.
				DPoint3[] lonePairRealcoords=new DPoint3[lonePoints.size()*2];
				for (int i=0;i<lonePairRealcoords.length;i++) {
					int first=i/2;
					int second=i%2;
					lonePairRealcoords[i]=lonePoints.get(first)[second];
				}
				storeCoords(atom,Arrays.asList(lonePairRealcoords),"lonePairRealCoords",revertTransform);	
			}
			
			atom.storeTemporaryObject("lonePairState", null);
			atom.storeTemporaryObject("radicalState", null);
		} else {
			// In this path no coordinates are stored and the state keys are not reset.
			retval=calculateSpecialAlignmentAroundObject(g, atom, painter, electrons, ligandAngles.get(0));
		}
		
		return retval;
	}

	

	/**
	 * Spreads the sets evenly over the full circle, starting 45 degrees clockwise of the single
	 * occupied direction; with 4 sets at angle 0 this gives -45, 45, 135 and 225 degrees, since
	 * Java's % keeps the sign.
	 */
	private static DPoint3[][] calculateSpecialAlignmentAroundObject(Graphics2D g, MolAtom atom,
			MolPainter painter, int electrons,double ligandAngle) {
		DPoint3[][] retval=new DPoint3[electrons][];
		DPoint3 location=atom.getLocation();
		painter.getTransformations().transform(location);
		
		double startAngle=Math.toRadians(-45);
		double radius = calcRadius(g, atom, painter);
		boolean radicalsnowcheck=false;
		int numberOfMandatoryDots=atom.getRadicalValue().getIntValue();
		
		// For divalent singlet or triplet, one mandatory dot is dropped, and the first set inside
		// the mandatory range is drawn as a pair instead.
		if (hasAtomLonePairLikeRadicals(atom)) {
			numberOfMandatoryDots--;
		}
		for (int idx=0;idx<electrons;idx++) {
			double phi=(2*Math.PI*idx/electrons+ligandAngle+startAngle)%(Math.PI*2);
			if (hasAtomLonePairLikeRadicals(atom) && radicalsnowcheck==false && idx<numberOfMandatoryDots) {
				retval[idx]=calcLonePair(location, radius, phi);
				radicalsnowcheck=true;
			} else {
				if (idx<numberOfMandatoryDots) {
					retval[idx]=new DPoint3[] {calcRadicalDot( location,  radius, phi)};
				} else {
					retval[idx]=calcLonePair(location, radius, phi);
				}
			}
		}
		return retval;
	}
	private static boolean hasAtomLonePairLikeRadicals(MolAtom atom) {
		return AtomProperty.Radical.DIVALENT_SINGLET.equals(atom.getRadicalValue()) ||
				AtomProperty.Radical.DIVALENT_TRIPLET.equals(atom.getRadicalValue());
	}
	/**
	 * 
	 * @param size
	 * @param electrons
	 * @return true if the use of special calulation required.
	 */
	private static boolean isSpecialAlignemtIsRequired(int size,int electrons) {
		// Applies when there are at least four sets and exactly one occupied direction, counting
		// bonds, H label and charge together.
		return electrons>=4&& size==1;
	}

	private static void addChargeAngle(MolAtom atom, ArrayList<Double> ligandAngles,
			ArrayList<Integer> ligandLocations, CTransform3D viewTransform,Area area,Area doc) {
		if (atom.getCharge() != 0) {
			// The charge angle comes from ChargePositionCalculator, which gets the view transform
			// and both areas.
			ligandAngles.add(new ChargePositionCalculator(new ChargeContext(atom,viewTransform,doc, area)).getChargeAngle());
			ligandLocations.add( ligandLocations.size());
		}
	}
	private static boolean calculatRaddot(MolAtom atom, int idx, double[] maxgap,int electrons,boolean firstSingle) {
		// Because && binds tighter than ||, idx==0 limits only the monovalent or radical-count-3
		// case; trivalent quartet marks the first three sets and quadrivalent the first four.
		boolean makeRadical=(AtomProperty.Radical.MONOVALENT.equals(atom.getRadicalValue()) || atom.getRadicalCount()==3) && idx==0|| 
				(AtomProperty.Radical.TRIVALENT_QUARTET.equals(atom.getRadicalValue()) && idx<3) 
				|| (AtomProperty.Radical.QUADRIVALENT.equals(atom.getRadicalValue()) && idx<4);
		// For divalent and divalent triplet, the first set is single if the largest gap is between
		// pi+0.1 and 4pi/3+0.1 or there are only two sets, and the other single set is then the
		// second of two or else the third; otherwise the last two sets are single.
		makeRadical|=
				(AtomProperty.Radical.DIVALENT_TRIPLET.equals(atom.getRadicalValue()) || AtomProperty.Radical.DIVALENT.equals(atom.getRadicalValue())) &&
				(idx==0 &&((maxgap[1]-Math.PI>=TRESHOLD && maxgap[1]-Math.PI*4/3<=TRESHOLD) || electrons==2) 
						||  (idx!=0 && (firstSingle ? idx==2 || electrons==2 : idx==electrons-2 || electrons-1==idx)));
		return makeRadical;
	}

	private static ArrayList<Integer> setupLigandAndImplicitHLabelIndicesList(MolAtom atom, boolean drawHLabel) {
		// Gives indices 0 to bondCount-1, plus one more index for the H label when it is drawn.
		int ligandcount = atom.getBondCount();
		ArrayList<Integer> ligandLocations = new ArrayList<Integer>();
		for (int i = 0; i < ligandcount; ++i) {
			ligandLocations.add(i);
		}
		if (drawHLabel) {
			ligandLocations.add(ligandcount);
			++ligandcount;
		}
		return ligandLocations;
	}

	
	
	
	private static int countLonePairsToPaint(MolAtom atom) {
		// Extra dot sets needed for each radical value; values not listed add none.
		if (AtomProperty.Radical.DIVALENT_TRIPLET.equals(atom.getRadicalValue())||AtomProperty.Radical.DIVALENT.equals(atom.getRadicalValue())) {
			return 2;
		}else if (AtomProperty.Radical.MONOVALENT.equals(atom.getRadicalValue()) || AtomProperty.Radical.DIVALENT_SINGLET.equals(atom.getRadicalValue())) {
			return 1;
		} else if (AtomProperty.Radical.TRIVALENT.equals(atom.getRadicalValue()) ||AtomProperty.Radical.TRIVALENT_DOUBLET.equals(atom.getRadicalValue())) {
			return 2;
		} else if (AtomProperty.Radical.TRIVALENT_QUARTET.equals(atom.getRadicalValue())){
			return 3;
		} else if (AtomProperty.Radical.QUADRIVALENT.equals(atom.getRadicalValue())) {
			return 4;
		} else {
			return 0;
		}
	}

	/**
	 * Calculates the angle of the implicit H label from its preferred label direction.
	 * @param atom
	 * @param viewTransform
	 * @return the angle of the H label
	 */
	private static double getPreferredHLabelAngle(MolAtom atom, CTransform3D viewTransform) {
		double hLabelAngle;
		// Label direction 0 maps to 0, 2 to π/2, 1 to π, and any other value to 3π/2.
		int hLabelPos = atom.getPreferredLabelDir(viewTransform, atom.getImplicitHcount());
		if (hLabelPos == 0) {
			hLabelAngle = 0;
		} else if (hLabelPos == 2) {
			hLabelAngle = Math.PI / 2;
		} else if (hLabelPos == 1) {
			hLabelAngle = Math.PI;
		} else {
			hLabelAngle = 3 * Math.PI / 2;
		}
		return hLabelAngle;
	}
	private static double getBestAngleForOtherElement(double[] maxgap) {
		// maxgap[0] is used as the gap's start angle and maxgap[1] as its width, so this gives the
		// gap's middle.
		return normalizePhi(maxgap[0] + maxgap[1] / 2);
	}
	private static double normalizePhi(double phi) {
		// Angles more than 0.1 above π are shifted down by 2π: 4.0 becomes -2.28, while 3.2 stays
		// as it is.
		if (phi-Math.PI>TRESHOLD){
			phi-=Math.PI*2;
		}
		return phi;
	}
	private static double getBestAngleForFirstElement(MolAtom atom, double[] maxgap,int electrons) {
		double phi;
		// Two sets with a gap of at least 1.2π, or the listed quadrivalent and trivalent quartet
		// shapes, take one third of the gap; quadrivalent with one bond takes one fifth; all other
		// cases use the middle.
		if (electrons == 2 && maxgap[1] >= 2.4 * Math.PI / 2){ //singulet maximal free space
			phi = maxgap[0] + maxgap[1] / 3;
		} else if (electrons>2 && ((AtomProperty.Radical.QUADRIVALENT.equals(atom.getRadicalValue())
				&& maxgap[1]>=Math.PI&&  maxgap[1]<Math.PI*4/3) 
						|| (AtomProperty.Radical.TRIVALENT_QUARTET.equals(atom.getRadicalValue()) && atom.getBondCount()==2 && maxgap[1]<Math.PI*3/2))) {
			phi = maxgap[0] + maxgap[1] / 3;
		} else if (AtomProperty.Radical.QUADRIVALENT.equals(atom.getRadicalValue()) && atom.getBondCount()==1) {
			phi = maxgap[0] + maxgap[1] / 5;
		}else {
			phi = maxgap[0] + maxgap[1] / 2;
		}
		phi=normalizePhi(phi);
		return phi;
	}
	
	private static DPoint3[] calcLonePair(DPoint3 location, double radius, double phi) {
		DPoint3[] retval = new DPoint3[2];
		// The two dots sit 15 degrees either side of phi, at the same radius.
		double d=Math.PI/12; // 15 degrees
		retval[0] = calcRadicalDot(location, radius, phi - d);
		retval[1] = calcRadicalDot(location, radius, phi + d);
		return retval;
	}
	private static DPoint3 calcRadicalDot(DPoint3 location, double radius, double phi) {
		double x = location.x + radius * Math.cos(phi);
		// y is subtracted because screen y grows downward, so angles turn counterclockwise on
		// screen.
		double y = location.y - radius * Math.sin(phi);
		double z = location.z;
		return new DPoint3(x, y, z);
	}
	private static ArrayList<Double> bondAngles(MolAtom atom, MolPainter painter, boolean drawHLabel) {
		MolAtom[] ligands = atom.getLigands();
		ArrayList<Double> ligandAngles = new ArrayList<Double>();
		DPoint3 loc = atom.getLocation();
		// Angles are measured in view coordinates from the atom to each ligand; the H label angle
		// is appended last to match the index list.
		painter.getTransformations().viewTransform(loc);
		for (int i = 0; i < ligands.length; ++i) {
			DPoint3 ll = ligands[i].getLocation();
			painter.getTransformations().viewTransform(ll);
			ligandAngles.add(loc.angle2D(ll.x, ll.y));
		}
		if (drawHLabel) {
			ligandAngles.add(getPreferredHLabelAngle(atom,painter.getTransformations().getViewTransform()));
		}
		return ligandAngles;
	}
	
	/**
	 * Returns the first MEFlow of the atom's document whose first point reference contains the atom.
	 * @param atom
	 * @return the flow, or null if there is none
	 */
	public static MEFlow getFirstEFlowFrom(MolAtom atom) {
		// Returns null when the atom has no parent or the parent has no document; otherwise the
		// first match in document object order is returned.
		MoleculeGraph mol = atom.getParent();
		if (mol != null) {
			MDocument doc = mol.getDocument();
			if (doc != null) {
				for (int objNum = 0; objNum < doc.getObjectCount(); objNum++) {
					MObject obj = doc.getObject(objNum);
					if (obj instanceof MEFlow) {
						MEFlow flow = (MEFlow) obj;
						if (flow.getPointRef(0, null).containsAtom(atom)) {
							return flow;
						}
					}
				}
			}
		}
		return null;
	}
}
