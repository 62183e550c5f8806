<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>showOUPage</title></head>
<body>
<h1>showOUPage</h1>
<%@ include file="/jsp/include/values.jspf" %>
</body></html>
