<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>showSettingsPage</title></head>
<body>
<h1>showSettingsPage</h1>
<%@ include file="/jsp/include/values.jspf" %>
</body></html>
