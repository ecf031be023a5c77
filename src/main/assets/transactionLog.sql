select id, dateTime, type, objectType, "before", "after"
from {prefix}Transaction
order by id
