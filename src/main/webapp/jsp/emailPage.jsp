<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>emailPage</title></head>
<body>
<h1>emailPage</h1>
<%@ include file="/jsp/include/values.jspf" %>
</body></html>
