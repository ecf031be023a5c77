select id
from {prefix}UploadRequest
order by dateTime, id
