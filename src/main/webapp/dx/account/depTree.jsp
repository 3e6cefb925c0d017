<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="java.util.*" %>
<html><body>
<ul id="list">
<% List list = (List) request.getAttribute("list");
   if (list != null) for (Object row : list) { Map m = (Map) row; %>
  <li data-guid="<%= m.get("guid") %>" data-sjid="<%= m.get("sjid") %>" data-lx="<%= m.get("lx_dm") %>" data-lxid="<%= m.get("lxid") %>"><%= m.get("mc") %></li>
<% } %>
</ul>
</body></html>
