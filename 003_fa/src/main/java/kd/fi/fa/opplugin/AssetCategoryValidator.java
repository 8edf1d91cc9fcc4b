/*
 * Checks that the asset categories listed in a depreciation system's assetpolicy_entry rows are
 * complete against the enabled fa_assetcategory records visible to its create org. validate
 * rejects rows without a category or with duplicate category numbers, then queries the categories.
 * It marks the listed numbers checked, links the nodes into a tree by parent id and runs each
 * node's validate. Finally it reports the nodes still left in the list that are unchecked.
 */
package kd.fi.fa.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 校验会计内码对应资产类别是否完整：是否闭合、树上是否每个节点都至少选中一次且仅选中一次
 */
public class AssetCategoryValidator {

	// 日志
		private static final Log log = LogFactory.getLog(AssetCategoryValidator.class);
		
		/**
		 * Property names compared by exitDiffer.
		 */
		private static final String[] INCLUDEPROPS =  new String[]{"assetcat","depreeffect",
				"depretime","decpolicy","nodepre"};

		/**
		 * 校验会计内码关联的候选资产类别是否完整
		 *
		 * @param depreSystemObj 会计内码
		 */
		public String[] validate(DynamicObject depreSystemObj) {

			DynamicObjectCollection depreSystemAssetpolicy_entryCollection = depreSystemObj.getDynamicObjectCollection("assetpolicy_entry");
			// Any row without a category returns a single message. This check runs before numbers
			// are read, since reading them would dereference the null category.
			if (depreSystemAssetpolicy_entryCollection.stream().anyMatch(v -> null == v.getDynamicObject("assetcat"))) {
				return new String[]{ResManager.loadKDString("请录入“资产类别”。", "AssetCategoryValidator_0", "fi-fa-opplugin",
						new Object[0])};
			}

			Set<String> assetCatNumbers = depreSystemAssetpolicy_entryCollection
					.stream().map(v -> v.getDynamicObject("assetcat").getString("number"))
					.collect(Collectors.toSet());

			long createOrgId = depreSystemObj.getLong("createorg_id");

			// Grouping by the number itself gives one list entry per row. For example, rows A, B,
			// A give {A:[A,A], B:[B]}, so A is reported as a duplicate.
			Map<String, List<String>> assetCatNumMap = depreSystemAssetpolicy_entryCollection
					.stream().map(v -> v.getDynamicObject("assetcat").getString("number"))
					.collect(Collectors.groupingBy(v -> v));

			Set<String> exitAssetNum = new HashSet<>(assetCatNumMap.size());
			for (Map.Entry<String, List<String>> entry : assetCatNumMap.entrySet()) {
				if (entry.getValue().size() > 1) {
					exitAssetNum.add(entry.getKey());
				}
			}

			if (!exitAssetNum.isEmpty()) {
				// The set is formatted through its toString, for example "[A]".
				return new String[]{String.format(
						ResManager.loadKDString("存在重复的资产类别编码：%s。", "AssetCategoryValidator_1", "fi-fa-opplugin",
								new Object[0]), exitAssetNum)};
			}

			log.info("AssetCategoryValidator createorg_id is " + createOrgId);
			List<AssetCatNode> nodeLst = queryAllCategory(createOrgId);
			this.validateAssetCat(assetCatNumbers, nodeLst);
			List<String> errMsgLst = new ArrayList<>();
			// buildTree removes every attached child from nodeLst. This loop therefore sees only
			// the nodes with parent 0 and the nodes whose parent was never reached from a root.
			for (AssetCatNode node : nodeLst) {
				if (!node.checked) {
					errMsgLst.add(String
							.format(ResManager.loadKDString("请选择资产类别“%s”。", "AssetCategoryValidator_2",
									"fi-fa-opplugin", new Object[0]), node.number));
				}
			}
			// An empty array means the check passed.
			return errMsgLst.toArray(new String[]{});
		}

		/**
		 * 比较是否有细微的差异
		 */
		private boolean exitDiffer(DynamicObject assetcat, DynamicObject newAssetcat){


			// Only properties named in INCLUDEPROPS are compared, and any property that is null on
			// newAssetcat is skipped. Basedata properties differ when their numbers differ; all
			// others are compared as strings.
			List<IDataEntityProperty> properties = assetcat.getDataEntityType().getProperties().stream().filter(v->Arrays.asList(INCLUDEPROPS).contains(v.getName())).collect(Collectors.toList());
			for (IDataEntityProperty property : properties) {

				String propertyName = property.getName();
				if(newAssetcat.get(propertyName) == null){
					continue;
				}
				if (property instanceof BasedataProp){
					String newCatNum = newAssetcat.getDynamicObject(propertyName).getString("number");
					String number = assetcat.getDynamicObject(propertyName).getString("number");
					if(!number.equals(newCatNum)){
						return true;
					}
				}else{
					if(!assetcat.getString(propertyName).equals(newAssetcat.getString(propertyName))){
						return true;
					}
				}
			}


			return false;
		}

		/**
		 * 校验候选节点们
		 *
		 * @param assetCatNumbers 候选资产类别编码
		 * @param nodeLst         全量资产类别节点
		 */
		protected void validateAssetCat(Set<String> assetCatNumbers, List<AssetCatNode> nodeLst) {
			// 标记候选资产类别节点的checked
			this.checkCatNodes(assetCatNumbers, nodeLst);
			// 根据资产类别编码（number）的父子关系，构建树
			this.buildRelationship(nodeLst);
			// 对树中所有的节点依次作校验
			nodeLst.forEach(AssetCatNode::validate);
		}

		/**
		 * 根据资产类别编码（number）的父子关系，构建树
		 *
		 * @param nodeLst 未构建好的“树”
		 */
		protected void buildRelationship(List<AssetCatNode> nodeLst) {

			// Nodes with parent id 0 are treated as roots.
			List<AssetCatNode> root = nodeLst.stream().filter(v -> v.parentId == 0).collect(Collectors.toList());

			buildTree(nodeLst, root);
		}

		/**
		 * 构建树
		 */
		private void buildTree(List<AssetCatNode> nodeLst, List<AssetCatNode> rootLst) {
			for (AssetCatNode root : rootLst) {
				// Each level scans the remaining list for children of this node. Removing the
				// children before recursing stops them from being attached again and shrinks the
				// later scans.
				List<AssetCatNode> childNodeLst = nodeLst.stream().filter(v -> v.parentId == root.id).collect(Collectors.toList());
				//排除已经加入到树中的节点
				nodeLst.removeAll(childNodeLst);
				buildTree(nodeLst, childNodeLst);
				root.addChildren(childNodeLst);
			}
		}

		/**
		 * 对候选节点“check”一次。
		 *
		 * @param assetCatNumbers 候选资产类别编码
		 * @param nodeLst         “未构建”的树
		 */
		protected void checkCatNodes(Set<String> assetCatNumbers, List<AssetCatNode> nodeLst) {
			// Marks every node whose number is listed. A listed number not present among the
			// queried categories marks nothing.
			nodeLst.stream().filter(v -> assetCatNumbers.contains(v.number)).forEach(v -> v.check());
		}

		/**
		 * 查询所有的资产类别
		 */
		private List<AssetCatNode> queryAllCategory(long createOrgId) {
			QFilter enableTrue = new QFilter("enable", "=", true);

			// Restricts the query to categories that the create org can use as base data.
			QFilter createOrgF = BaseDataServiceHelper.getBaseDataFilter("fa_assetcategory", createOrgId);
			DynamicObjectCollection assetcategorys = QueryServiceHelper.query("fa_assetcategory",
					"id,parent,number", new QFilter[]{enableTrue, createOrgF});

			List<AssetCatNode> nodeLst = new ArrayList<>();
			for (DynamicObject assetcategory : assetcategorys) {
				long fid = assetcategory.getLong("id");
				// The parent id is compared with 0 in buildRelationship to find roots and with
				// node ids in buildTree to find children.
				long fParentId = assetcategory.getLong("parent");
				String fnumber = assetcategory.getString("number");
				nodeLst.add(new AssetCatNode(fid, fParentId, fnumber));
			}
			return nodeLst;
		}
		
}
