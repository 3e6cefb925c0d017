/*
 * Builds up a response map. result and msg sit at the top level and form data sits under formData.
 * Named grids, selects and extra items each go into their own submap, created on first use.
 */
package mivovan.ict.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mivovan.ict.bean.PageBean;

/**
 * 页面 JSON 交互数据：result、msg、formData、gridData、selectData 与扩展项
 */
public class JspJsonData {
	private Map data = new HashMap();

	public Map getData() {
		return data;
	}

	public void setResult(boolean result, String msg) {
		data.put("result", result);
		data.put("msg", msg);
	}

	public void setForm(Map form) {
		data.put("formData", form);
	}

	/** gridData -> 表格名 -> {data: 行列表, page: 分页数据} */
	public void setGrid(String name, List list, PageBean page) {
		Map grid = new HashMap();
		grid.put("data", list == null ? new ArrayList() : list);
		// A null list or page becomes an empty list or map, so every grid entry has both keys.
		grid.put("page", page == null ? new HashMap() : page.toMap());
		section("gridData").put(name, grid);
	}

	public void setSelect(String name, Object list) {
		section("selectData").put(name, list);
	}

	public void setExtend(String name, Object value) {
		section("extendData").put(name, value);
	}

	private Map section(String key) {
		// Expects the key, if present, to hold a Map. formData is put directly by setForm and
		// never passes through here.
		Map map = (Map) data.get(key);
		if (map == null) {
			map = new HashMap();
			data.put(key, map);
		}
		return map;
	}
}
