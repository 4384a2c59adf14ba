/*
 * Produces a dialog URL by moving an OutlineWalker from the current dialog through a chain of
 * navigation steps read from an XML definition. XSaxHandler builds the main step list, the
 * fallback lists from each ifNone, and the walker scope settings, which go through
 * ScopeSaxHandler. At evaluation, xGetValue resets the walker to the current dialog, runs the main
 * list, and then tries each fallback in turn from the same start until one list succeeds. One
 * instance serves every agent and the walker holds position state, so evaluation is synchronized.
 */
package com.velvevo.m.ge.donnee;

import com.velvevo.m.co.donnee.DataResolver;
import com.velvevo.m.co.donnee.IData;
import com.velvevo.m.co.donnee.IDataResolver;
import com.velvevo.m.co.donnee.WDonnee;
import com.velvevo.m.ge.agent.OutlineWalker;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.ISrcAliasResolver;
import com.velvevo.src.feature.paths.ISrcNodeResolver;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import eu.scenari.commons.util.lang.ScException;
import eu.scenari.commons.util.xml.FragmentSaxHandlerBase;
import eu.scenari.core.agt.IAgent;
import eu.scenari.core.agt.IAgtDialog;
import eu.scenari.core.agt.IAgtType;
import eu.scenari.core.dialog.IDialog;
import eu.scenari.xml.parser.PoolXmlReader;
import eu.scenari.xml.xpath.XPathContext;

import java.io.InputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * La valeur donnée est calculée à la volée à partir des paramètres enregistrées dans la donnée
 */
public class WDonneeNavOutline extends WDonnee implements Cloneable {

	// Paramètres éventuels d'étendu de la parcours de recherche
	protected OutlineWalker fWalker = null;

	/**
	 * Liste des étapes de navigation dans l'arbre
	 */
	protected Step[] fSteps = null;
	/**
	 * Liste des étapes de navigation dans l'arbre pour les cas de type "ifNone". Un tableau par bloc ifNone.
	 * <p>
	 * Ces listes ne sont parcourues que si la navigation par les étapes de fSteps échoue.
	 */
	protected Step[][] fIfNoneSteps = null;

	/**
	 * Une étape de navigation dans l'arbre
	 */
	public abstract static class Step {
		/**
		 * true moves forward (first child, next sibling, next node); false moves backward.
		 */
		boolean fDirDown;
		/**
		 * Component type codes that filter which nodes the step may stop on; null means no filter.
		 */
		String[] fIncludeCompType = null;
		/**
		 * true treats fIncludeCompType as an allow list, false as an exclude list.
		 */
		boolean fCompTypeAllowed = true;

		/**
		 * Exécute l'étape ; retourne false si la navigation échoue.
		 *
		 * @throws Exception
		 */
		public abstract boolean exec(OutlineWalker pWalker) throws Exception;

		/**
		 * With no filter any position is accepted. With a filter, a position with no agent is
		 * refused; otherwise the code of the principal agent's type is looked up in the list, and
		 * a match accepts the node in allow mode and refuses it in exclude mode.
		 */
		protected boolean isEntryAllowed(OutlineWalker pWalker) throws Exception {
			if (fIncludeCompType != null) {
				IAgent vAgent = pWalker.getAgent();
				if (vAgent == null) {
					return false;
				}
				if (fCompTypeAllowed) {
					String vCd = pWalker.getAgent().getAgtPrinc().getAgtType().getCode();
					for (int i = 0; i < fIncludeCompType.length; i++) {
						if (vCd.equals(fIncludeCompType[i])) {
							return true;
						}
					}
					return false;
				}
				// Exclut
				String vCd = pWalker.getAgent().getAgtPrinc().getAgtType().getCode();
				for (int i = 0; i < fIncludeCompType.length; i++) {
					if (vCd.equals(fIncludeCompType[i])) {
						return false;
					}
				}
				return true;
			}
			return true;
		}
	}

	/**
	 * Etape de navigation vers un ancêtre d'un noeud de l'arbre.
	 * <p>
	 * Paramètres en entrée : le nombre de marches permettant de trouver l'ancêtre recherché
	 */
	public static class AncestorStep extends Step {
		/**
		 * Number of accepted ancestors to climb. Values of 1 or less act as 1, since the loops
		 * below only run from 1 up to fOffset.
		 */
		int fOffset = 1;

		@Override
		public boolean exec(OutlineWalker pWalker) throws Exception {
			// Downward mode starts at the root and goes down the chain of ancestors towards the
			// current node, so fOffset counts accepted ancestors from the top.
			if (fDirDown) {
				pWalker.gotoRoot();
				while (!isEntryAllowed(pWalker)) {
					if (!pWalker.gotoChildAncestor()) {
						return false;
					}
				}
				// Each further count moves one level and then skips refused levels, so with
				// fOffset=2 the result is the second accepted ancestor in the chosen direction.
				for (int i = 1; i < fOffset; i++) {
					if (!pWalker.gotoChildAncestor()) {
						return false;
					}
					while (!isEntryAllowed(pWalker)) {
						if (!pWalker.gotoChildAncestor()) {
							return false;
						}
					}
				}
				return true;
			} else {
				// Upward mode always leaves the start node first, so the node itself is never the
				// result even if it passes the filter.
				if (!pWalker.gotoParent()) {
					return false;
				}
				while (!isEntryAllowed(pWalker)) {
					if (!pWalker.gotoParent()) {
						return false;
					}
				}
				for (int i = 1; i < fOffset; i++) {
					if (!pWalker.gotoParent()) {
						return false;
					}
					while (!isEntryAllowed(pWalker)) {
						if (!pWalker.gotoParent()) {
							return false;
						}
					}
				}
				return true;
			}
		}
	}

	public static class ChildStep extends Step {
		@Override
		public boolean exec(OutlineWalker pWalker) throws Exception {
			// Forward mode takes the first accepted child by scanning next siblings; backward mode
			// takes the last accepted child by scanning previous siblings.
			if (fDirDown) {
				if (!pWalker.gotoFirstChild()) {
					return false;
				}
				while (!isEntryAllowed(pWalker)) {
					if (!pWalker.gotoNextSibling()) {
						return false;
					}
				}
				return true;
			} else {
				if (!pWalker.gotoLastChild()) {
					return false;
				}
				while (!isEntryAllowed(pWalker)) {
					if (!pWalker.gotoPreviousSibling()) {
						return false;
					}
				}
				return true;
			}
		}
	}

	/**
	 * Moves to the nearest accepted sibling in the chosen direction; the step fails if no such
	 * sibling exists.
	 */
	public static class SiblingStep extends Step {
		@Override
		public boolean exec(OutlineWalker pWalker) throws Exception {
			if (fDirDown) {
				if (!pWalker.gotoNextSibling()) {
					return false;
				}
				while (!isEntryAllowed(pWalker)) {
					if (!pWalker.gotoNextSibling()) {
						return false;
					}
				}
				return true;
			} else {
				if (!pWalker.gotoPreviousSibling()) {
					return false;
				}
				while (!isEntryAllowed(pWalker)) {
					if (!pWalker.gotoPreviousSibling()) {
						return false;
					}
				}
				return true;
			}
		}
	}

	public static class DescendantStep extends Step {
		@Override
		public boolean exec(OutlineWalker pWalker) throws Exception {
			if (fDirDown) {
				// The start agent is kept so the scan fails if moving through nodes brings the
				// walker back to it, rather than going on past it.
				IAgent vCur = pWalker.getAgent();
				if (!pWalker.gotoFirstChild()) {
					return false;
				}
				while (!isEntryAllowed(pWalker)) {
					// After the first or last child, the scan goes node by node in order, not
					// sibling by sibling, so nodes lower in the subtree are reached too.
					if (!pWalker.gotoNext()) {
						return false;
					}
					if (pWalker.getAgent() == vCur) {
						return false;
					}
				}
				return true;
			} else {
				IAgent vCur = pWalker.getAgent();
				if (!pWalker.gotoLastChild()) {
					return false;
				}
				while (!isEntryAllowed(pWalker)) {
					if (!pWalker.gotoPrevious()) {
						return false;
					}
					if (pWalker.getAgent() == vCur) {
						return false;
					}
				}
				return true;
			}
		}
	}

	/**
	 * Moves to the nearest accepted node in walk order in the chosen direction, with no level
	 * limit.
	 */
	public static class NextStep extends Step {
		@Override
		public boolean exec(OutlineWalker pWalker) throws Exception {
			if (fDirDown) {
				if (!pWalker.gotoNext()) {
					return false;
				}
				while (!isEntryAllowed(pWalker)) {
					if (!pWalker.gotoNext()) {
						return false;
					}
				}
				return true;
			} else {
				if (!pWalker.gotoPrevious()) {
					return false;
				}
				while (!isEntryAllowed(pWalker)) {
					if (!pWalker.gotoPrevious()) {
						return false;
					}
				}
				return true;
			}
		}
	}

	/**
	 * Non-static so that the end of the root element can write fSteps and fIfNoneSteps of the
	 * enclosing instance; scope elements go to the ScopeSaxHandler logic on the walker passed in.
	 */
	public class XSaxHandler extends ScopeSaxHandler {

		public static final String TAG_ROOT_DONNEE = "navOutlineDef";
		public static final String TAG_STEPS       = "steps";
		public static final String TAG_SCOPE       = "scope";

		public static final String ATT_DIALOG      = "dialog";
		public static final String ATT_DIR         = "dir";
		public static final String ATT_OFFSET      = "offset";
		public static final String ATT_CODE        = "code";

		public static final String TAG_ANCESTOR    = "ancestor";
		public static final String TAG_CHILD       = "child";
		public static final String TAG_SIBLING     = "sibling";
		public static final String TAG_DESCENDANT  = "descendant";
		public static final String TAG_NEXT        = "next";

		public static final String TAG_IFNONE         = "ifNone";
		public static final String TAG_ALLOWCOMPTYPE  = "allowCompType";
		public static final String TAG_EXCLUDECOMPTYPE= "excludeCompType";

		/**
		 * Liste des étapes en cours de définition
		 */
		protected List<Step> fCurrentStepList = new ArrayList<Step>();
		/**
		 * Liste des listes d'étapes complètes
		 */
		protected List<List<Step>> fClosedStepList = null;
		/**
		 * Liste des compType inclu (et ou exclu)
		 */
		protected List<String> fCompTypeList = null;
		/**
		 * Set by the last allow or exclude element read, so when both kinds appear inside one step
		 * the last one decides the mode for all its codes.
		 */
		protected boolean fCompTypeAllowed = true;

		/**
		 * While true, each start element goes to the scope parser and step tags are not read as
		 * steps.
		 */
		protected boolean fIsInScope = false;

		public XSaxHandler(IAgtType pCompType, OutlineWalker pWalker) {
			super(pCompType, pWalker);
		}

		protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
			if (pLocalName == TAG_ROOT_DONNEE) {
				// Example: steps A, ifNone, B, ifNone, C leaves closed lists [[A],[B]] and current
				// [C]; fSteps becomes [A] and the loop fills fIfNoneSteps[0]=[B] before [C] goes
				// in the last slot.
				List<Step> vStepList = (fClosedStepList != null) ? fClosedStepList.get(0) : fCurrentStepList;
				fSteps = vStepList.toArray(new Step[vStepList.size()]);
				if (fClosedStepList != null) {
					int vLastStepListIdx = fClosedStepList.size() - 1;
					fIfNoneSteps = new Step[vLastStepListIdx + 1][];
					for (int i = 1; i <= vLastStepListIdx; i++) {
						vStepList = fClosedStepList.get(i);
						fIfNoneSteps[i - 1] = vStepList.toArray(new Step[vStepList.size()]);
					}
					fIfNoneSteps[vLastStepListIdx] = fCurrentStepList.toArray(new Step[fCurrentStepList.size()]);
				}
			} else if (pLocalName == TAG_SCOPE) {
				fIsInScope = false;
			} else if (pLocalName == TAG_ANCESTOR || pLocalName == TAG_CHILD || pLocalName == TAG_DESCENDANT || pLocalName == TAG_NEXT || pLocalName == TAG_SIBLING) {
				// Only the step that was added last gets the gathered codes, and clearing the list
				// keeps them from reaching the next step; with no codes the step keeps its
				// defaults (no filter, allow mode).
				if ((fCompTypeList != null) && (fCompTypeList.size() > 0)) {
					Step vStep = fCurrentStepList.get(fCurrentStepList.size() - 1);
					vStep.fIncludeCompType = fCompTypeList.toArray(new String[fCompTypeList.size()]);
					vStep.fCompTypeAllowed = fCompTypeAllowed;
					fCompTypeList.clear();
				}
			}
		}

		@Override
		protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
			if (fIsInScope) {
				// The return value of the scope parser is ignored; every element reports true.
				super.xStartElement(pUri, pLocalName, pQName, pAttributes);
			} else if (pLocalName == TAG_SCOPE) {
				fIsInScope = true;
			} else if (pLocalName == TAG_ANCESTOR) {
				AncestorStep vStep = new AncestorStep();
				initStep(vStep, pAttributes);
				vStep.fOffset = getOffset(pAttributes);
			} else if (pLocalName == TAG_CHILD) {
				initStep(new ChildStep(), pAttributes);
			} else if (pLocalName == TAG_DESCENDANT) {
				initStep(new DescendantStep(), pAttributes);
			} else if (pLocalName == TAG_NEXT) {
				initStep(new NextStep(), pAttributes);
			} else if (pLocalName == TAG_SIBLING) {
				initStep(new SiblingStep(), pAttributes);
			} else if (pLocalName == TAG_ALLOWCOMPTYPE || pLocalName == TAG_EXCLUDECOMPTYPE) {
				fCompTypeAllowed = pLocalName == TAG_ALLOWCOMPTYPE;
				if (fCompTypeList == null) {
					fCompTypeList = new ArrayList<String>();
				}
				String vCd = pAttributes.getValue(ATT_CODE);
				// Missing or empty codes are skipped, but the element still sets the allow or
				// exclude mode.
				if (vCd != null && vCd.length() > 0) {
					fCompTypeList.add(vCd);
				}
			} else if (pLocalName == TAG_IFNONE) {
				// An ifNone closes the current list and opens a new one; steps that follow, even
				// after the ifNone element ends, go into the new list.
				if (fClosedStepList == null) {
					fClosedStepList = new ArrayList<List<Step>>();
				}
				fClosedStepList.add(fCurrentStepList);
				fCurrentStepList = new ArrayList<Step>();
			}
			return true;
		}

		protected void initStep(Step pStep, Attributes pAttributes) {
			fCurrentStepList.add(pStep);
			pStep.fDirDown = getDirDown(pAttributes);
		}

		protected boolean getDirDown(Attributes pAttributes) {
			String vDir = pAttributes.getValue(ATT_DIR);
			if (vDir == null) {
				return true;
			} else {
				// Only "up" means backward; a missing attribute or any other value means forward.
				return !vDir.equals("up");
			}
		}

		/**
		 * Returns 1 for a missing or empty offset; any other value goes straight to
		 * Integer.parseInt and throws NumberFormatException if it is not numeric.
		 */
		protected int getOffset(Attributes pAttributes) {
			String vOffset = pAttributes.getValue(ATT_OFFSET);
			if ((vOffset == null) || (vOffset.length() == 0)) {
				return 1;
			}
			return Integer.parseInt(vOffset);
		}
	}

	public WDonneeNavOutline() {
		super();
		fWalker = new OutlineWalker();
		// Default scope set here; scope elements read later from the XML call the same setters on
		// this walker and override these values.
		fWalker.setRestrictToMaterializedNode(true);
		// Paramétrage par défaut du scope de fWalker
		fWalker.setCurrDesc(OutlineWalker.NOLIMIT, OutlineWalker.FROM_ROOT);
		fWalker.setUncleFrom(OutlineWalker.DIR_DOWN, 0);
		fWalker.setUncleTo(OutlineWalker.DIR_UP, 0);
		fWalker.setUncleDesc(OutlineWalker.NOLIMIT, OutlineWalker.FROM_ROOT);
	}

	@Override
	public int getLevel() throws Exception {
		return 3;
	}

	@Override
	public final String getString(IDialog pDialog, Object pOwner, Object pArguments) throws Exception {
		// With no writer, xGetValue returns the URL, or "" when no step list succeeds.
		return xGetValue(pDialog, pOwner, pArguments, null);
	}

	public final boolean isResRef(IDialog pDialog, Object pOwner, Object pArguments) throws Exception {
		return false;
	}

	public final String getUrlRes(IDialog pDialog, Object pOwner, Object pArguments) throws Exception {
		throw new ScException("Cette donnée n'est pas une ressource statique.");
	}

	@Override
	public final void writeValue(Writer pWriter, IDialog pDialog, Object pOwner, Object pArguments) throws Exception {
		xGetValue(pDialog, pOwner, pArguments, pWriter);
	}

	/**
	 * Registers a handler that takes the child elements of the current element from the parent's
	 * reader, so fSteps and the walker settings are filled as the parent parse goes on, not before
	 * this returns.
	 */
	public boolean wSetValueParSaxHandler(IAgtType pCompType, FragmentSaxHandlerBase pParentHandler, IDataResolver pContextDonnee) throws Exception {
		XSaxHandler vHandler = new XSaxHandler(pCompType, fWalker);
		vHandler.setResolver(pContextDonnee);
		vHandler.initSaxHandlerForChildren(pParentHandler.getXMLReader());
		return true;
	}

	public void wSetValueParRef(IAgtType pAgtType, ISrcNode pDocSource) throws Exception {
		// A pooled reader is borrowed; the finally block closes the stream and returns the reader
		// even when parsing throws.
		XMLReader vXmlReader = PoolXmlReader.singleton().popXmlReader(true);
		InputSource vInputSource = null;
		InputStream vStream = pDocSource.newInputStream(false);
		try {
			// The cast requires pAgtType to also implement ISrcAliasResolver; otherwise a
			// ClassCastException is thrown before parsing starts.
			ISrcNodeResolver vResolver = SrcFeaturePaths.newSrcNodeResolver(pDocSource, (ISrcAliasResolver) pAgtType);
			vXmlReader.setEntityResolver(vResolver);
			vInputSource = new InputSource(vStream);
			vInputSource.setSystemId(SrcFeaturePaths.getXmlSystemId(vResolver));
			XSaxHandler vHandler = new XSaxHandler(pAgtType, fWalker);
			vHandler.initSaxHandlerForRoot(vXmlReader);
			vHandler.setResolver(new DataResolver(vResolver));
			vXmlReader.parse(vInputSource);
		} finally {
			if (vStream != null) {
				vStream.close();
			}
			PoolXmlReader.singleton().freeXmlReader(vXmlReader);

		}
	}

	/**
	 * Cette donnée n'a pas besoin d'être différente d'un agent à un autre.
	 */
	public final IData initDataForAgent(IAgent pAgent, XPathContext pXPathContext) throws Exception {
		return this;
	}

	/**
	 * Calcule la donnée. Si une instance de Writer est fournie, l'url est écrite dedans et null est retourné ;
	 * si aucune navigation n'aboutit, une chaîne vide est retournée.
	 */
	protected final synchronized String xGetValue(IDialog pDialog, Object pOwner, Object pArguments, Writer pWriter) throws Exception {
		// The dialog is set only for this call and cleared in finally, so the shared walker never
		// keeps a caller's dialog.
		fWalker.setCurrentDialog((IAgtDialog) pDialog);
		try {
			fWalker.gotoCurrent();
			if (xNavSteps(fSteps)) {
				if (pWriter == null) {
					return fWalker.getDialogUrl();
				} else {
					pWriter.write(fWalker.getDialogUrl());
					return null;
				}
			} else if (fIfNoneSteps != null) {
				for (int i = 0; i < fIfNoneSteps.length; i++) {
					// Each fallback starts again from the current dialog, because a failed list
					// leaves the walker wherever it stopped.
					fWalker.gotoCurrent();
					if (xNavSteps(fIfNoneSteps[i])) {
						if (pWriter == null) {
							return fWalker.getDialogUrl();
						} else {
							pWriter.write(fWalker.getDialogUrl());
							return null;
						}
					}
				}
			}
			// Returned whether or not a writer was given; in the writer case nothing is written.
			return "";
		} finally {
			fWalker.setCurrentDialog(null);
		}
	}

	/**
	 * Runs the steps in order, each starting where the one before stopped, and fails on the first
	 * step that fails. A null array fails, while an empty array succeeds and leaves the walker at
	 * the current node.
	 */
	protected boolean xNavSteps(Step[] pSteps) throws Exception {
		if (pSteps != null) {
			for (int i = 0; i < pSteps.length; i++) {
				if (!pSteps[i].exec(fWalker)) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

}
