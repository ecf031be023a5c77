select attrs
from {prefix}AttributePreset
where qualifier = '{qualifier}'
order by enum
limit 1 offset {enum}
