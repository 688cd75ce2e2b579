<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %><%!
	// The request attributes P0031ProcFak_ShowPzModule sets before it forwards here.
	private static final String[] ATTRIBUTES = {"ProcessID", "ActivityID", "Spolka", "NumerDostawcy", "DocIds",
			"contextPath", "wartoscZFaktury", "sumarycznaWartoscNetto", "tolerancja", "limitDlaTolerancji"};

	private static String escape(Object value) {
		if (value == null) {
			return "";
		}
		return value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
%><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>PZ</title>
</head>
<body>
<table id="PzModule">
<% for (String name : ATTRIBUTES) { %>
<tr><th><%= name %></th><td id="<%= name %>"><%= escape(request.getAttribute(name)) %></td></tr>
<% } %>
</table>
</body>
</html>
