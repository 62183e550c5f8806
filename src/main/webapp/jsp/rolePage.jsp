<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>rolePage</title></head>
<body>
<h1>rolePage</h1>
<%@ include file="/jsp/include/values.jspf" %>
</body></html>
