/*
 * Computes BOM low-level codes: every parent-child material link in the given structure, except
 * items whose demand offset is "A", is fed to buildStruct, which fills one shared map of nodes
 * keyed by material id text. buildStruct is the only writer of that map, and it rejects a link
 * with the BOM number when the parent's level exceeds the child's and TNode.isAncestor reports
 * true. The nodes are then grouped by level.
 */
package kd.mmc.mds.common.setoff;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.mmc.mds.common.setoff.infoclass.MatinvInfo;
import kd.mpscmm.msplan.mservice.service.mrp.TNode;

/*
 * <b> Bom Level Low Code</b>
 */
public class BomLLC {

	// 多层Bom的低位码计算
	public static Map<Integer, Set<Long>> refreshLLC(Map<Long, List<MatinvInfo>> BomStruct) {

		// Maps each level to its material ids; an empty input, or one whose items are all "A",
		// returns this map empty.
		Map<Integer, Set<Long>> res = new HashMap<Integer, Set<Long>>(50);
		HashMap<String, TNode> nodes = new HashMap<String, TNode>(50);
		Iterator<Map.Entry<Long, List<MatinvInfo>>> entryIts = BomStruct.entrySet().iterator();
		while (entryIts.hasNext()) {
			Map.Entry<Long, List<MatinvInfo>> entry = entryIts.next();
			for (MatinvInfo item : entry.getValue()) {
				if (!"A".equals(item.getDemandoffset())) {
					String pId = item.getParentmatid().toString();
					String cId = item.getMatid().toString();
					buildStruct(nodes, pId, cId, item.getBomno());
				}
			}
		}

		if (!nodes.isEmpty()) {
			Iterator<Map.Entry<String, TNode>> nodesitem = nodes.entrySet().iterator();
			while (nodesitem.hasNext()) {
				Map.Entry<String, TNode> item = nodesitem.next();
				TNode value = item.getValue();
				Set<Long> mats = res.get(value.getLevel());
				if (mats == null) {
					mats = new HashSet<Long>(50);
				}
				// The node's string form is parsed back to a Long, so it must be numeric or
				// Long.valueOf throws NumberFormatException.
				mats.add(Long.valueOf(value.toString()));
				res.put(value.getLevel(), mats);
			}
		}
		return res;
	}

	// 构建bom结构
	public static void buildStruct(HashMap<String, TNode> nodes, String pId, String cId, String BomNo) {
		TNode pn, cn;
		List<TNode> cycleChecker = new ArrayList<>();
		if (nodes.containsKey(pId)) {
			pn = nodes.get(pId);
			if (nodes.containsKey(cId)) {
				cn = nodes.get(cId);
				int cLevel = cn.getLevel();
				int pLevel = pn.getLevel();
				// This check runs only when both ids are already in the map; a link whose parent
				// is new skips it.
				if (pLevel > cLevel && TNode.isAncestor(pn, cn, cycleChecker)) {
					throw new KDBizException(
							String.format(ResManager.loadKDString("计算BOM低位码错误:'%s'。", "BomLLC_1", "mmc-mds-common", new Object[0]),
									BomNo));
				}
			} else {
				cn = new TNode(cId);
			}
		} else {
			pn = new TNode(pId);
			if (nodes.containsKey(cId)) {
				cn = nodes.get(cId);
			} else {
				cn = new TNode(cId);
			}
		}
		pn.addChild(cn);
		// Both nodes are written back so that later calls sharing this map reuse them.
		nodes.put(cId, cn);
		nodes.put(pId, pn);
	}
}
