<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>scanSchedulePage</title></head>
<body>
<h1>scanSchedulePage</h1>
<%@ include file="/jsp/include/values.jspf" %>
</body></html>
