<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>techPage</title></head>
<body>
<h1>techPage</h1>
<%@ include file="/jsp/include/values.jspf" %>
</body></html>
