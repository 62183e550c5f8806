<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>applicationSettingsPage</title></head>
<body>
<h1>applicationSettingsPage</h1>
<%@ include file="/jsp/include/values.jspf" %>
</body></html>
