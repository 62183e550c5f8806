<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>samlPage</title></head>
<body>
<h1>samlPage</h1>
<%@ include file="/jsp/include/values.jspf" %>
</body></html>
