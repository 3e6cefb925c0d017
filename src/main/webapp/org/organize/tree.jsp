<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="java.util.*" %>
<html><body>
<% for (String name : new String[] { "zb_list", "yh_list" }) {
     List list = (List) request.getAttribute(name);
     if (list == null) continue; %>
<ul id="<%= name %>">
<%   for (Object row : list) { Map m = (Map) row; %>
  <li data-guid="<%= m.get("guid") %>" data-sjid="<%= m.get("sjid") %>" data-lx="<%= m.get("lx_dm") %>"><%= m.get("mc") %></li>
<%   } %>
</ul>
<% } %>
</body></html>
